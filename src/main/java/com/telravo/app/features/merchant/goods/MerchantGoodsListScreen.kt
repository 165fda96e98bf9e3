/*
 * Builds the merchant's goods management screen from the screen model's state flows: a top bar
 * with a create action, status tabs, a keyword field with goods-type chips, then a loading
 * indicator, an empty state or a paged list of goods cards. User input goes back to the model
 * through its setters, and the cards' edit and card-pool actions push other screens with the goods
 * id. Toggling and deleting go to the model, and deletion first passes through a confirmation
 * dialog held in local `pendingDelete` state. Session expiry sends the user to the merchant auth
 * screen, and each non-blank toast is shown once and then handed back through `consumeToast`.
 */
package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.MerchantGoods
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.MERCHANT_GOODS_TABS
import com.telravo.app.features.merchant.MERCHANT_GOODS_TYPE_FILTERS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantFilterChip
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.merchant.merchantGoodsStatusText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.shopSoldLabel
import com.telravo.app.features.shop.shopYuan
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.PlayCircle

/**
 * Screen whose whole state lives in the screen model, apart from the list scroll position and the
 * goods item waiting for delete confirmation.
 */
class MerchantGoodsListScreen : Screen {
    @Composable
    override fun Content() {
        // `rememberScreenModel` keeps one model instance for this screen across recompositions, so
        // filters, loaded pages and busy state survive redraws.
        val model = rememberScreenModel { MerchantGoodsListScreenModel() }
        val status by model.status.collectAsState()
        val goodsType by model.goodsType.collectAsState()
        val keyword by model.keyword.collectAsState()
        val goods by model.goods.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val toast by model.toast.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val busyId by model.busyId.collectAsState()
        val listState = rememberLazyListState()
        // A non-null value opens the delete dialog for that item. Both confirm and dismiss set it
        // back to null.
        var pendingDelete by remember { mutableStateOf<MerchantGoods?>(null) }

        ShopRefreshOnReturn { model.refresh() }

        // Keyed on the flag, so the effect runs again each time it changes, but it only acts when
        // the flag becomes true.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        // A blank string means there is no message to show. After showing a message,
        // `consumeToast` lets the model clear it.
        LaunchedEffect(toast) {
            if (toast.isBlank()) return@LaunchedEffect
            AppToast.show(toast)
            model.consumeToast()
        }

        // Receives the list state and the model's paging flags so further pages are requested
        // through `model.loadMore`.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = loadingMore,
            onLoadMore = model::loadMore,
        )

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
        ) {
            ShopTopBar(
                title = "商品",
                onBack = { AppNavigator.pop() },
                trailing = {
                    Text(
                        text = "＋ 新建",
                        color = ShopColors.accent,
                        modifier = Modifier.clickable { AppNavigator.push(MerchantGoodsEditScreen(0L)) },
                    )
                },
            )

            // `status` holds a tab key, so the selected tab is the one whose key equals the
            // model's current status.
            MerchantTabBar(
                tabs = MERCHANT_GOODS_TABS.map { MerchantTabItem(it.key, it.label) },
                current = status,
                onSelect = model::setStatus,
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ShopColors.cardBg)
                    .padding(12.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // `weight(1f)` lets the search field take whatever row width the filter chips
                    // leave.
                    ShopSearchField(
                        value = keyword,
                        placeholder = "搜商品标题 / 副标题",
                        onValueChange = model::setKeyword,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // A chip is selected when its key equals `goodsType`. Each chip, including the
                    // last one, is followed by a 6dp gap.
                    MERCHANT_GOODS_TYPE_FILTERS.forEach { filter ->
                        MerchantFilterChip(
                            text = filter.label,
                            selected = goodsType == filter.key,
                            onClick = { model.setGoodsType(filter.key) },
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                }
            }

            when {
                // The full-screen loader appears only while the list is empty, so a refresh with
                // goods already loaded keeps the list on screen. Before the first load finishes,
                // an empty list falls through to the `LazyColumn`.
                loading && goods.isEmpty() -> ShopLoading()
                loaded && goods.isEmpty() -> ShopEmptyState(
                    text = if (keyword.isBlank() && goodsType.isBlank() && status.isBlank()) {
                        "还没有商品，点右上角「＋ 新建」上架第一件商品"
                    } else {
                        "没有匹配的商品"
                    },
                    actionText = if (keyword.isBlank() && goodsType.isBlank() && status.isBlank()) {
                        "新建商品"
                    } else {
                        null
                    },
                    onAction = {
                        AppNavigator.push(MerchantGoodsEditScreen(0L))
                    },
                )
                else -> {
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        items(
                            items = goods,
                            key = { it.id },
                        ) { item ->
                            MerchantGoodsCard(
                                goods = item,
                                busy = busyId == item.id,
                                onEdit = { AppNavigator.push(MerchantGoodsEditScreen(item.id)) },
                                onToggleStatus = { model.toggleStatus(item) },
                                onAskDelete = { pendingDelete = item },
                                onOpenCards = { AppNavigator.push(MerchantCardScreen(item.id, item.title)) },
                            )
                        }
                        // The spinner row takes priority. The "total" footer appears only when no
                        // more pages remain and at least two items are listed, so a single item
                        // shows no footer.
                        if (loadingMore) {
                            item { ShopLoading() }
                        } else if (!hasMore && goods.size > 1) {
                            item { ListFooter("共 $total 条") }
                        }
                    }
                }
            }

            // The message uses the title, or a placeholder when the title is blank, then warns
            // that deletion cannot be undone.
            pendingDelete?.let { target ->
                IosConfirmDialog(
                    title = "删除商品",
                    message = buildString {
                        append("确定删除「")
                        append(target.title.ifBlank { "未命名商品" })
                        append("」吗？\n删除后买家侧立刻不可见，且无法恢复。")
                        // Adds up all three card counts. For example, 3 unused + 2 used + 0
                        // invalid = 5, which adds a note that the card pool must be emptied first.
                        // The delete button is still offered, and the model handles the request.
                        val cardsTotal = target.cardUnused + target.cardUsed + target.cardInvalid
                        if (cardsTotal > 0) {
                            append("\n该商品下还有 ")
                            append(cardsTotal)
                            append(" 条卡密，需要先清空卡池才能删除。")
                        }
                    },
                    confirmText = "删除",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        pendingDelete = null
                        model.deleteGoods(target)
                    },
                    onDismiss = { pendingDelete = null },
                )
            }
        }
    }
}

/**
 * Renders one goods row: cover, title and status, price and sales, a meta line, a card-pool
 * summary for virtual goods, and action buttons. Every button is disabled while `busy` is true,
 * and `busy` is true for the item whose id matches the model's `busyId`.
 */
@Composable
private fun MerchantGoodsCard(
    goods: MerchantGoods,
    busy: Boolean,
    onEdit: () -> Unit,
    onToggleStatus: () -> Unit,
    onAskDelete: () -> Unit,
    onOpenCards: () -> Unit,
) {
    ShopTradeCard {
        Row(
            modifier              = Modifier.fillMaxWidth(),
        ) {
            Box(
                modifier         = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ShopColors.tagBg),
                contentAlignment = Alignment.Center,
            ) {
                // The image is always drawn, even when the cover is blank. The placeholder icon
                // below is centred on top of it inside the same `Box`.
                AsyncImage(
                    model              = goods.cover,
                    contentDescription = null,
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Crop,
                )
                // Video-only goods without a cover get a play icon placeholder
                if (goods.cover.isBlank() && goods.videoUrl.isNotBlank()) {
                    Icon(
                        Iconsax.Outline.PlayCircle,
                        contentDescription = "视频商品",
                        modifier           = Modifier.size(24.dp),
                        tint               = ShopColors.hintText,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))

            Column(
                modifier            = Modifier.weight(1f),
            ) {
                // The title takes the leftover width and wraps to at most two lines, so the status
                // label on the right always keeps its space.
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text       = goods.title.ifBlank { "未命名商品" },
                        modifier   = Modifier.weight(1f),
                        color      = ShopColors.titleText,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.sp,
                        maxLines   = 2,
                        overflow   = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text       = merchantGoodsStatusText(goods.status),
                        color      = if (goods.isOnSale) ShopColors.accent else ShopColors.hintText,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (goods.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text     = goods.subtitle,
                        color    = ShopColors.hintText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When `skuCount` is zero or negative, a "no available spec" label replaces
                    // the price. Otherwise a single "¥" is placed before the whole range text.
                    Text(
                        text       = if (goods.skuCount <= 0) "无可用规格" else "¥" + priceRangeText(goods),
                        color      = ShopColors.titleText,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text     = shopSoldLabel(goods.soldCount),
                        color    = ShopColors.hintText,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = buildString {
                        append(if (goods.isVirtual) "虚拟" else "实物")
                        append("　规格 ").append(goods.skuCount)
                        if (goods.isMultiSpec) append("（多规格）")
                        if (!goods.isVirtual) append("　库存 ").append(goods.totalStock)
                    },
                    color    = ShopColors.hintText,
                    fontSize = 11.sp,
                )
            }
        }

        // The card-pool row appears only for virtual goods and shows the unused, used and invalid
        // counts.
        if (goods.isVirtual) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "卡池　未用 ${goods.cardUnused}　已用 ${goods.cardUsed}　作废 ${goods.cardInvalid}",
                    modifier = Modifier.weight(1f),
                    color = ShopColors.subText,
                    fontSize = 12.sp,
                )
                // The no-cards warning appears only when the goods are on sale with no unused
                // cards. Off-sale goods with an empty pool get no warning.
                if (goods.isOnSale && goods.cardUnused <= 0L) {
                    Text(
                        text = "无可用卡密",
                        color = ShopColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Row(
            modifier              = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Only virtual goods get a card management button. The weighted spacer after it pushes
            // the other buttons to the right edge either way.
            if (goods.isVirtual) {
                ShopTradeButton(
                    text      = "管理卡密",
                    onClick   = onOpenCards,
                    filled   = true,
                    enabled   = !busy,
                )
            }
            Spacer(Modifier.weight(1f))
            ShopTradeButton(text = "编辑", onClick = onEdit, enabled = !busy)
            Spacer(Modifier.width(8.dp))
            // While busy, the label reads "processing" instead of the action. Only the "put on
            // sale" state is drawn filled, and only when not busy.
            ShopTradeButton(
                text      = if (busy) "处理中…" else if (goods.isOnSale) "下架" else "上架",
                onClick   = onToggleStatus,
                filled   = !busy && !goods.isOnSale,
                enabled   = !busy,
            )
            Spacer(Modifier.width(8.dp))
            ShopTradeButton(text = "删除", onClick = onAskDelete, enabled = !busy)
        }
    }
}

/**
 * Converts cents with `shopYuan`. With `hasPriceRange` false only the minimum is returned.
 * Otherwise min 990 and max 1990 give shopYuan(990) + " ~ " + shopYuan(1990), and the caller adds
 * the "¥".
 */
private fun priceRangeText(goods: MerchantGoods): String {
    val low = shopYuan(goods.minPriceCents)
    if (!goods.hasPriceRange) return low
    return low + " ~ " + shopYuan(goods.maxPriceCents)
}
