/*
 * Shows a paged list of the current user's orders with one merchant so that one order can be
 * picked and handed back to the caller. Content gets a ShopOrderPickerModel keyed by merchantId
 * and collects its orders, loading and hasMore flows. It watches the list's scroll position and
 * calls loadMore near the end. Choosing a row calls onOrderSelected and then pops the navigator.
 * ShopOrderPickerRow draws each order and shows the status of this merchant's sub-order when there
 * is one, falling back to the status of the whole order.
 */
package com.telravo.app.features.chat.shoporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.features.shop.components.ShopColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.telravo.app.features.shop.shopSubOrderStatusText
import com.telravo.app.features.shop.shopYuan

/**
 * 选店铺订单 Screen —— 从店铺聊天传入订单
 *
 * - merchantId：店铺 ID。
 * - shopName：用于页面副标题提示（"只显示你在 X 的订单"）。
 * - onOrderSelected：选中后回调。
 */
class ShopOrderPickerScreen(
    private val merchantId: Long,
    private val shopName: String = "",
    private val onOrderSelected: (ShopOrder) -> Unit,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes merchantId, so pickers for different merchants get separate models,
        // while the same merchant's picker reuses its model for as long as the navigator keeps it.
        val model = rememberScreenModel(tag = "shop_order_picker:$merchantId") { ShopOrderPickerModel(merchantId) }
        val orders by model.orders.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()

        val listState = rememberLazyListState()
        // The LaunchedEffect below is keyed only on listState and outlives recompositions, so it
        // reads these wrapped values to see the current flags instead of the ones captured when it
        // started.
        val hasMoreNow by rememberUpdatedState(hasMore)
        val loadingMoreNow by rememberUpdatedState(isLoadingMore)
        // remember(model) builds one loadMore lambda per model, and rememberUpdatedState lets the
        // running effect pick up a new one if the model changes.
        val loadMoreNow by rememberUpdatedState(remember(model) { { model.loadMore() } })
        // 滚到倒数第 3 项自动加载下一页
        LaunchedEffect(listState) {
            // Each layout change emits a (last visible index, total count) pair, and
            // distinctUntilChanged drops repeats. With 20 items, the next page is requested once
            // index 17 is visible (17 >= 20 - 3), but not at 16. It is also skipped when hasMore
            // is false or a load is already running.
            snapshotFlow {
                // With nothing visible the index falls back to 0, and the total > 0 check then
                // keeps an empty list from requesting a page.
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                last to listState.layoutInfo.totalItemsCount
            }.distinctUntilChanged().collect { (last, total) ->
                if (total > 0 && last >= total - 3 && hasMoreNow && !loadingMoreNow) loadMoreNow()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg)
                .statusBarsPadding(),
        ) {
            // 导航栏：返回 + 标题 + 副标题（店铺名）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back pops the screen without calling onOrderSelected, so the caller gets
                // no result.
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { navigator.pop() },
                    tint = ShopColors.titleText,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = "选择订单",
                        color = ShopColors.titleText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // shopName defaults to "", and in that case the subtitle is hidden.
                    if (shopName.isNotBlank()) {
                        Text(
                            text = "只显示你在「$shopName」的订单",
                            color = ShopColors.hintText,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }

            // weight(1f) gives the content area all the height left under the header row.
            Box(Modifier.weight(1f)) {
                when {
                    // The spinner appears only when nothing is shown yet. A reload while orders
                    // already exist keeps the list visible.
                    isLoading && orders.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center).size(28.dp),
                            color = ShopColors.accent,
                            strokeWidth = 2.5.dp,
                        )
                    }
                    // This case is reached only when loading has finished with no orders. A blank
                    // shopName is replaced by a generic shop phrase in the message.
                    orders.isEmpty() -> {
                        Text(
                            text = "你在「${shopName.ifBlank { "这家店" }}」还没有订单",
                            modifier = Modifier.align(Alignment.Center),
                            color = ShopColors.hintText,
                            fontSize = 14.sp,
                        )
                    }
                    else -> {
                        // listState is attached only in this branch, so loadMore can be triggered
                        // only while the list itself is on screen.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keying by id keeps each row's identity as pages are appended.
                            // Compose rejects duplicate keys, so ids must be unique across all
                            // loaded pages.
                            items(items = orders, key = { it.id }) { order ->
                                ShopOrderPickerRow(order, merchantId) {
                                    // The selection goes to the caller before this screen is
                                    // popped.
                                    onOrderSelected(order)
                                    navigator.pop()
                                }
                            }
                            if (isLoadingMore) {
                                // This item has empty content but counts toward totalItemsCount,
                                // so the total seen by the scroll watcher is one higher while a
                                // page is loading.
                                item(key = "loading_more") {}
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 选择店铺订单发送的卡片样式。 */
@Composable
private fun ShopOrderPickerRow(
    order: ShopOrder,
    merchantId: Long,
    onClick: () -> Unit,
) {
    // The first sub-order whose merchantId matches is used. It is recomputed only when the order
    // or merchant changes, and is null when no sub-order matches.
    val sub = remember(order, merchantId) {
        order.subOrders.firstOrNull { it.merchantId == merchantId }
    }
    // Only the first preview item is shown. With no previews, both cover and title become empty
    // strings.
    val preview = order.itemsPreview.firstOrNull()
    val cover = preview?.goodsCover.orEmpty()
    val title = preview?.goodsTitle.orEmpty()
    // If a matching sub-order exists and shopSubOrderStatusText gives non-blank text, that text is
    // used. A null or blank result, or no sub-order, falls back to the whole order's statusText.
    val status = sub?.let {
        shopSubOrderStatusText(it.statusText, it.afterSaleStatus)?.ifBlank { null }
    } ?: order.statusText

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ShopColors.cardBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "订单号 ${order.orderNo}",
                fontSize = 12.sp,
                color = ShopColors.hintText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Pending orders show their status in the accent colour, and all others use the
            // secondary text colour.
            Text(
                status,
                fontSize = 13.sp,
                color = if (order.isPending) ShopColors.accent else ShopColors.subText,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(10.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The grey box keeps the 52dp slot filled. An image is requested only when the cover
            // URL is non-blank.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F5F5)),
            ) {
                if (cover.isNotBlank()) {
                    AsyncImage(
                        model = cover,
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    fontSize = 14.sp,
                    color = ShopColors.titleText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    order.itemCountText,
                    fontSize = 12.sp,
                    color = ShopColors.hintText,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The amount is held in cents and passed to shopYuan for display, prefixed with the
            // yuan sign.
            Text(
                "¥${shopYuan(order.amountCents)}",
                fontSize = 15.sp,
                color = ShopColors.accent,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
