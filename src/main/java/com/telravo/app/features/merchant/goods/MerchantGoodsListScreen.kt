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

class MerchantGoodsListScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel<MerchantGoodsListScreenModel>()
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
        var pendingDelete by remember { mutableStateOf<MerchantGoods?>(null) }

        // Reloads when this screen becomes visible again, e.g. after returning from editing or
        // creating goods.
        ShopRefreshOnReturn { model.refresh() }

        // `replace` rather than `push`, so going back from the auth screen does not return to this
        // expired one.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        // The effect is keyed on the message text. Consuming it resets the state to blank, so the
        // same text can show again later. The blank check skips that reset value.
        LaunchedEffect(toast) {
            if (toast.isBlank()) return@LaunchedEffect
            AppToast.show(toast)
            model.consumeToast()
        }

        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            loadingMore = loadingMore,
            onLoadMore = model::loadMore,
        )

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
        ) {
            ShopTopBar(
                title = "商品",
                onBack = { AppNavigator.pop() },
                actions = {
                    Text(
                        text = "＋ 新建",
                        color = ShopColors.accent,
                        modifier = Modifier.clickable { AppNavigator.push(MerchantGoodsEditScreen(0L)) },
                    )
                },
            )

            MerchantTabBar(
                tabs = MERCHANT_GOODS_TABS.map { MerchantTabItem(it.key, it.label) },
                selectedKey = status,
                onSelected = model::setStatus,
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
                    ShopSearchField(
                        value = keyword,
                        placeholder = "搜商品标题 / 副标题",
                        onValueChange = model::setKeyword,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    MERCHANT_GOODS_TYPE_FILTERS.forEach { filter ->
                        MerchantFilterChip(
                            label = filter.label,
                            selected = goodsType == filter.key,
                            onClick = { model.setGoodsType(filter.key) },
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                }
            }

            when {
                // A spinner replaces the list only on a load with nothing yet shown; a refresh
                // with items already present keeps the list visible.
                loading && goods.isEmpty() -> ShopLoading()
                // The empty state waits for `loaded`, so it does not flash before the first
                // response arrives.
                loaded && goods.isEmpty() -> ShopEmptyState(
                    title = if (keyword.isBlank() && goodsType.isBlank() && status.isBlank()) {
                        "还没有商品，点右上角「＋ 新建」上架第一件商品"
                    } else {
                        "没有匹配的商品"
                    },
                    actionText = if (keyword.isBlank() && goodsType.isBlank() && status.isBlank()) {
                        "新建商品"
                    } else {
                        null
                    },
                    action = {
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
                                item = item,
                                busy = busyId == item.id,
                                onEdit = { AppNavigator.push(MerchantGoodsEditScreen(item.id)) },
                                onToggleStatus = { model.toggleStatus(item) },
                                onDelete = { pendingDelete = item },
                                onManageCards = { AppNavigator.push(MerchantCardScreen(item.id, item.title)) },
                            )
                        }
                        if (loadingMore) {
                            item { ShopLoading() }
                        } else if (!hasMore && goods.size > 1) {
                            item { ListFooter("共 $total 条") }
                        }
                    }
                }
            }

            // Delete only records the target here. The confirmation dialog exists while
            // `pendingDelete` is non-null, and dismissing clears it.
            pendingDelete?.let { target ->
                IosConfirmDialog(
                    title = "删除商品",
                    message = buildString {
                        append("确定删除「")
                        // Blank titles get a placeholder, so the quotes in the message are never
                        // empty.
                        append(target.title.ifBlank { "未命名商品" })
                        append("」吗？\n删除后买家侧立刻不可见，且无法恢复。")
                        // Unused, used and invalid cards all count, e.g. 3 + 2 + 0 gives the
                        // warning "5 条卡密".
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
