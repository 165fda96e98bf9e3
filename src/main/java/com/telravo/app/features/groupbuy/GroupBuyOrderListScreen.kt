/*
 * Shows the user's group-buy orders as a Voyager screen and provides shared pieces for the other
 * group-buy trade screens. The screen gets a screen model keyed by its starting tab and collects
 * the model's flows. From those values it picks one body: a loading view, an error view, an empty
 * view or the order list. Each card works out its buttons from the order status and its vouchers,
 * then hands taps back to the screen, which navigates or opens the cancel confirmation. The
 * internal helpers take only parameters and LocalIsTopScreen, never the model, so any screen can
 * compose them.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.receiptItem

import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.groupbuy.components.GroupBuyCardShape
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.platform.GroupBuyOpenMap
import io.github.rabehx.iconsax.outline.Copy
import io.github.rabehx.iconsax.outline.ReceiptItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * initialTab is forwarded to the model as the starting status key; the default empty string equals
 * the key of the first entry in GroupBuyOrderTabs.
 */
class GroupBuyOrderListScreen(private val initialTab: String = "") : Screen {
    @Composable override fun Content() {
        val nav = LocalNavigator.currentOrThrow
        // The tag carries initialTab, so screens opened on different tabs get separate model
        // instances instead of sharing one cached model.
        val vm = rememberScreenModel(
            tag = "groupbuy_orders:$initialTab"
        ) { GroupBuyOrderListScreenModel(initialTab) }
        val orders by vm.orders.collectAsState()
        val tab by vm.tab.collectAsState()
        val isLoading by vm.isLoading.collectAsState()
        val isLoadingMore by vm.isLoadingMore.collectAsState()
        val hasMore by vm.hasMore.collectAsState()
        val loaded by vm.loaded.collectAsState()
        val errorMessage by vm.errorMessage.collectAsState()
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // A non-null value is the order waiting for cancel confirmation and makes the dialog below
        // appear; both dialog buttons reset it to null.
        var pendingCancelOrder by remember { mutableStateOf<GroupBuyOrder?>(null) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // The footer item added below counts toward totalItemsCount, which the load-more threshold
        // check uses.
        GroupBuyLoadMoreEffect(listState, hasMore, isLoadingMore, vm::loadMore)
        // Calls refreshSilently only when the user comes back to this screen, not on first
        // display.
        GroupBuyRefreshOnReturn { vm.refreshSilently() }

        Box(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "我的订单",
                    onBack = { nav.pop() },
                    trailing = {
                        Text(
                            "退款记录",
                            color = GroupBuyColors.subText,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .groupBuyClickable { nav.push(GroupBuyRefundListScreen()) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                )
                GroupBuyTradeTabBar(GroupBuyOrderTabs, tab, vm::selectTab)
                // Branch order matters. The loading, error and empty views apply only while orders
                // is empty, so a failure or reload during paging keeps the rows already shown. An
                // empty list that has not yet loaded falls through to a spinner instead of the
                // empty message.
                when {
                    isLoading && orders.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() && orders.isEmpty() -> GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { vm.loadFirstPage() }
                    )
                    orders.isEmpty() && loaded -> GroupBuyEmptyView(
                        message = "还没有团购订单",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.receiptItem
                    )
                    orders.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Order ids are the item keys and must be unique within the list, because
                        // LazyColumn rejects duplicate keys; the keys also keep each row's state
                        // tied to its order across refreshes.
                        items(orders, key = { it.id }) { order ->
                            GroupBuyOrderCard(
                                order = order,
                                onOpen = { nav.push(GroupBuyOrderDetailScreen(order.id)) },
                                onPay = {
                                    if (TeenModeGuard.isBlocked()) showTeenBlock = true
                                    else nav.push(GroupBuyOrderDetailScreen(order.id, true))
                                },
                                onCancel = { pendingCancelOrder = order },
                                onRefund = { nav.push(GroupBuyRefundApplyScreen(order.id)) },
                                onVoucher = { voucher ->
                                    nav.push(GroupBuyVoucherQrScreen(voucher.id))
                                },
                                onReview = { voucher ->
                                    nav.push(
                                        GroupBuyReviewPublishScreen(
                                            voucherId = voucher.id,
                                            dealTitle = order.dealTitle,
                                            dealCover = order.dealCover
                                        )
                                    )
                                },
                                onRebuy = { nav.push(GroupBuyDealDetailScreen(order.dealId, source = "order")) },
                                onContactMerchant = {
                                    openGroupBuyMerchantService(
                                        nav,
                                        scope,
                                        refType = "order",
                                        refId = order.id
                                    )
                                }
                            )
                        }
                        // The footer is always the last item, even when hasMore is false, so the
                        // footer composable decides what it shows.
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = orders.isEmpty()
                            )
                        }
                    }
                }
            }

            // Copying into a local val allows a smart cast, and the lambdas keep this order even
            // after the state is cleared.
            val cancelingOrder = pendingCancelOrder
            if (cancelingOrder != null) {
                // onConfirm clears pendingCancelOrder before launching the cancel, so the dialog
                // closes at once while the request runs in the composition-scoped coroutine.
                IosConfirmDialog(
                    title = "取消订单",
                    message = "取消后订单将关闭，已选优惠会退回。确定取消吗？",
                    confirmText = "取消订单",
                    dismissText = "再想想",
                    onConfirm = {
                        pendingCancelOrder = null
                        scope.launch {
                            // A toast appears only when cancel returns true; any other result
                            // shows nothing from here.
                            if (vm.cancel(cancelingOrder.id)) AppToast.show("订单已取消")
                        }
                    },
                    onDismiss = { pendingCancelOrder = null }
                )
            }
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "购买团购套餐")
            }
        }
    }
}

/**
 * Keys are order status codes as strings and are passed to selectTab, with an empty key for the
 * first tab. Status codes 25 and 60, which groupBuyOrderStatusText knows, have no tab of their
 * own.
 */
private val GroupBuyOrderTabs = listOf(
    GroupBuyTradeTab("", "全部"),
    GroupBuyTradeTab("10", "待支付"),
    GroupBuyTradeTab("20", "待使用"),
    GroupBuyTradeTab("30", "已完成"),
    GroupBuyTradeTab("40", "退款中"),
    GroupBuyTradeTab("50", "已退款")
)

/**
 * Selection is matched by key equality. If selectedKey matches no tab, no label is highlighted,
 * and the row scrolls sideways when the tabs are wider than the screen.
 */
@Composable
internal fun GroupBuyTradeTabBar(
    tabs: List<GroupBuyTradeTab>,
    selectedKey: String,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { tab ->
            val selected = tab.key == selectedKey
            Column(
                modifier = Modifier
                    .groupBuyClickable { onSelect(tab.key) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = tab.label,
                    color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
                Spacer(Modifier.height(4.dp))
                // The underline box is laid out for every tab and is only transparent when
                // unselected, so all tabs stay the same height and labels do not shift when
                // selection changes.
                Box(
                    modifier = Modifier
                        .height(2.dp)
                        .width(18.dp)
                        .background(
                            if (selected) GroupBuyColors.accent else Color.Transparent,
                            RoundedCornerShape(1.dp)
                        )
                )
            }
        }
    }
}

/**
 * Draws one order summary; every action goes through a callback, so the card itself only opens the
 * map.
 */
@Composable
private fun GroupBuyOrderCard(
    order: GroupBuyOrder,
    onOpen: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit,
    onRefund: () -> Unit,
    onVoucher: (GroupBuyVoucher) -> Unit,
    onReview: (GroupBuyVoucher) -> Unit,
    onRebuy: () -> Unit,
    onContactMerchant: () -> Unit
) {
    val vouchers = order.vouchers
    // The first voucher with status 10 or 20 drives the view-code button and is required for the
    // navigate button.
    val usableVoucher = vouchers.firstOrNull { groupBuyVoucherUsable(it.status) }
    // The first voucher with status 30 that is not yet reviewed becomes the one passed to
    // onReview.
    val reviewVoucher = vouchers.firstOrNull { it.status == 30 && !it.reviewed }
    // Any status-30 voucher, together with a non-blank dealId, enables the buy-again button.
    val completedVoucher = vouchers.any { it.status == 30 }
    // Status 10 switches the card to the countdown and to the cancel and pay buttons only.
    val unpaid = order.status == 10
    // Navigation needs a usable voucher and valid, non-zero store coordinates.
    val canNavigate = usableVoucher != null &&
        order.storeLat in -90.0..90.0 &&
        order.storeLng in -180.0..180.0 &&
        (order.storeLat != 0.0 || order.storeLng != 0.0)

    // Tapping the card outside its nested clickable parts opens the order detail.
    GroupBuyTradeCard(modifier = Modifier.groupBuyClickable(onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = order.storeName.ifBlank { "团购订单" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The shape is clipped before the click and border modifiers, so the clickable outline
            // matches the rounded border.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .groupBuyClickable(onContactMerchant)
                    .border(
                        1.dp,
                        GroupBuyColors.accent.copy(alpha = 0.5f),
                        RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "联系商家",
                    color = GroupBuyColors.accent,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            // Non-blank server status text takes priority over the local mapping.
            Text(
                text = groupBuyOrderStatusText(order.status, order.statusText),
                color = if (unpaid) GroupBuyColors.accent else GroupBuyColors.subText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // onExpire is a no-op here, so reaching zero only changes the countdown text; the order is
        // not refreshed.
        if (unpaid) {
            GroupBuyOrderCountdown(
                expireAt = order.expireTime,
                onExpire = {},
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder sits under the image and stays visible while the cover loads or
                // if it fails; once the cover loads, the image covers it.
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), 22.dp)
                AsyncImage(
                    model = order.dealCover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = order.dealTitle.ifBlank { "团购套餐" },
                    color = GroupBuyColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = buildString {
                        append(order.specName.ifBlank { "默认规格" })
                        // For example, a blank specName with quantity 2 gives "默认规格 ×2". A
                        // quantity of 0 or below leaves out the count.
                        if (order.quantity > 0) append(" ×${order.quantity}")
                    },
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "实付",
                        modifier = Modifier.padding(bottom = 2.dp),
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.width(4.dp))
                    // The amount is passed on in cents; formatting happens inside
                    // GroupBuyPriceText.
                    GroupBuyPriceText(order.payAmountCents)
                }
            }
        }

        if (vouchers.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            GroupBuyTradeDivider()
            // At most two voucher rows are drawn. For example, with five vouchers, two rows appear
            // and the count note below reads 共 5 张券.
            vouchers.take(2).forEach { voucher ->
                val clickable = groupBuyVoucherUsable(voucher.status)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .then(if (clickable) Modifier.groupBuyClickable({ onVoucher(voucher) }) else Modifier),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.ReceiptItem,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = GroupBuyColors.subText
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = groupBuyGroupedCode(voucher.code),
                        modifier = Modifier.weight(1f),
                        color = GroupBuyColors.titleText,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = groupBuyVoucherStatusText(voucher.status, voucher.statusText),
                        color = if (clickable) GroupBuyColors.accent else GroupBuyColors.hintText,
                        fontSize = 11.sp
                    )
                }
            }
            if (vouchers.size > 2) {
                Text(
                    text = "共 ${vouchers.size} 张券，进入详情查看全部",
                    modifier = Modifier.padding(top = 6.dp),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // Unpaid orders get exactly two buttons. Otherwise each button is checked on its own,
            // so a paid order can show none and leave an empty right-aligned row.
            if (unpaid) {
                GroupBuyTradeButton("取消订单", onCancel, cornerRadius = 8.dp)
                GroupBuyTradeButton("去支付", onPay, filled = true, cornerRadius = 8.dp)
            } else {
                if (order.canRefund) {
                    GroupBuyTradeButton("申请退款", onRefund, cornerRadius = 8.dp)
                }
                if (reviewVoucher != null) {
                    GroupBuyTradeButton("评价", { onReview(reviewVoucher) }, cornerRadius = 8.dp)
                }
                if (usableVoucher != null) {
                    GroupBuyTradeButton("查看券码", { onVoucher(usableVoucher) }, filled = true, cornerRadius = 8.dp)
                }
                if (canNavigate) {
                    GroupBuyTradeButton(
                        "导航",
                        {
                            // The map opens with the store coordinates and name; the canNavigate
                            // check has already ruled out out-of-range or zero coordinates.
                            GroupBuyOpenMap(order.storeLat, order.storeLng, order.storeName)
                        },
                        cornerRadius = 8.dp
                    )
                }
                // Buying again navigates by dealId, so a blank dealId hides the button even after
                // a voucher is completed.
                if (completedVoucher && order.dealId.isNotBlank()) {
                    GroupBuyTradeButton("再来一单", onRebuy, cornerRadius = 8.dp)
                }
            }
        }
    }
}

/**
 * If expireAt cannot be parsed into millis, the function returns and draws nothing. The parse
 * result is remembered per expireAt string, so it runs again only when that string changes.
 */
@Composable
internal fun GroupBuyOrderCountdown(
    expireAt: String,
    onExpire: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String = "剩余支付时间"
) {
    val expireMillis = remember(expireAt) { groupBuyServerMillis(expireAt) } ?: return
    val isTopScreen = LocalIsTopScreen.current
    // Despite its name, now holds the remaining millis. It starts with a value so the first frame
    // shows the time before the effect runs, and it resets when expireAt changes.
    var now by remember(expireAt) { mutableStateOf(expireMillis - currentTimeMillis()) }
    // The loop reads the latest onExpire through this holder, so a new lambda from the caller does
    // not restart the ticking.
    val currentOnExpire by rememberUpdatedState(onExpire)

    // Ticks once per second while the screen is on top; fires onExpire when time runs out.
    LaunchedEffect(expireMillis, isTopScreen) {
        // While the screen is not on top, nothing ticks and the text freezes at its last value.
        // When the screen returns to the top, the effect restarts and recomputes from the clock,
        // so the delays never add drift.
        if (!isTopScreen) return@LaunchedEffect
        while (true) {
            val value = expireMillis - currentTimeMillis()
            now = value
            // For example, with 2,500 ms left the ticks read 2,500, 1,500 and 500, then -500,
            // which fires onExpire and stops. If the effect restarts after expiry, onExpire fires
            // again right away.
            if (value <= 0L) {
                currentOnExpire()
                break
            }
            delay(1_000)
        }
    }

    Text(
        text = "$prefix ${groupBuyCountdownText(now)}",
        modifier = modifier,
        color = GroupBuyColors.accent,
        fontSize = 11.sp
    )
}

/**
 * The caller's modifier is outermost, so a click on it covers the whole card, including the inner
 * padding.
 */
@Composable
internal fun GroupBuyTradeCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(GroupBuyCardShape)
            .background(GroupBuyColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
internal fun GroupBuyTradeDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(GroupBuyColors.divider)
    )
}

/**
 * Height is fixed at 31dp. When enabled is false, the click modifier is dropped and the border
 * turns to the hint color.
 */
@Composable
internal fun GroupBuyTradeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
    cornerRadius: Dp = 16.dp
) {
    val shape = RoundedCornerShape(cornerRadius)
    val borderColor = if (enabled) GroupBuyColors.accent else GroupBuyColors.hintText
    Box(
        modifier = modifier
            .height(31.dp)
            .clip(shape)
            .background(
                when {
                    // A filled button uses the border color as its fill, so a filled disabled
                    // button has a hint-colored background with white text.
                    filled -> borderColor
                    else -> GroupBuyColors.cardBg
                }
            )
            .border(1.dp, borderColor, shape)
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(horizontal = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = when {
                filled -> Color.White
                !enabled -> GroupBuyColors.hintText
                else -> GroupBuyColors.subText
            },
            fontSize = 13.sp
        )
    }
}

/**
 * A blank value draws nothing, so callers can pass empty fields without adding an empty row.
 */
@Composable
internal fun GroupBuyTradeInfoLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = GroupBuyColors.titleText
) {
    if (value.isBlank()) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = GroupBuyColors.hintText,
            fontSize = 13.sp
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 13.sp
        )
    }
}

/**
 * Tapping anywhere on the row copies value and shows the toast; a blank value draws nothing. Long
 * values are cut to one line on screen, but the full value is copied.
 */
@Composable
internal fun GroupBuyTradeCopyLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    toast: String = "已复制"
) {
    if (value.isBlank()) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .groupBuyClickable {
                PlatformClipboard.copy(value)
                AppToast.show(toast)
            }
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = GroupBuyColors.hintText, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(6.dp))
        Icon(
            imageVector = Iconsax.Outline.Copy,
            contentDescription = "复制",
            modifier = Modifier.size(14.dp),
            tint = GroupBuyColors.subText
        )
    }
}

/**
 * Counts how many times the screen has become the top screen, in state that lasts as long as this
 * composition.
 */
@Composable
internal fun GroupBuyRefreshOnReturn(onRefresh: () -> Unit) {
    val isTopScreen = LocalIsTopScreen.current
    val currentRefresh by rememberUpdatedState(onRefresh)
    var topVisibleCount by remember { mutableStateOf(0) }
    // The first time the screen is on top is the initial load; refresh only on later returns.
    LaunchedEffect(isTopScreen) {
        if (!isTopScreen) return@LaunchedEffect
        topVisibleCount += 1
        // For example, the screen shows first (count 1, no refresh), a detail screen is pushed
        // (effect exits), then it is popped (count 2, refresh). If the screen is first composed
        // while not on top, its first time on top still does not refresh.
        if (topVisibleCount > 1) currentRefresh()
    }
}

/**
 * The effect is keyed only on listState, and the flags are read through updated-state holders, so
 * changing them does not restart collection.
 */
@Composable
internal fun GroupBuyLoadMoreEffect(
    listState: LazyListState,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit
) {
    val currentHasMore by rememberUpdatedState(hasMore)
    val currentIsLoading by rememberUpdatedState(isLoadingMore)
    val currentLoadMore by rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState) {
        // Emits the last visible index and the total item count each time layout changes;
        // distinctUntilChanged skips repeats, so the check runs only when that pair actually
        // changes.
        snapshotFlow {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisible to info.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisible, total) ->
                if (currentHasMore && !currentIsLoading && lastVisible >= total - 4) {
                    currentLoadMore()
                }
            }
    }
}

/**
 * Non-blank server text is returned as it is. Otherwise the code maps to a fixed label; for
 * example, 25 gives 部分使用, and unknown codes such as 99 give 状态更新中.
 */
internal fun groupBuyOrderStatusText(status: Int, serverText: String = ""): String {
    if (serverText.isNotBlank()) return serverText
    return when (status) {
        10 -> "待支付"
        20 -> "待使用"
        25 -> "部分使用"
        30 -> "已完成"
        40 -> "退款中"
        50 -> "已退款"
        60 -> "已关闭"
        else -> "状态更新中"
    }
}

/**
 * Follows the same rule as the order mapper, with refund codes 10 to 70; any other code falls back
 * to 状态更新中.
 */
internal fun groupBuyRefundStatusText(status: Int, serverText: String = ""): String {
    if (serverText.isNotBlank()) return serverText
    return when (status) {
        10 -> "已申请"
        20 -> "审核中"
        30 -> "退款中"
        40 -> "退款成功"
        50 -> "退款失败"
        60 -> "已拒绝"
        70 -> "已取消"
        else -> "状态更新中"
    }
}

/**
 * Matching uses the trimmed, lowercased value, so " WeChat " maps like "wechat". An unmatched
 * value such as "PayPal" is returned unchanged, and a blank or whitespace-only value gives 在线支付.
 */
internal fun groupBuyPayTypeText(payType: String): String =
    when (payType.trim().lowercase()) {
        "wechat", "wechat_app", "wxpay" -> "微信支付"
        "douyin", "douyin_app" -> "抖音支付"
        "alipay", "alipay_app" -> "支付宝"
        "wallet", "balance", "yue" -> "余额支付"
        else -> payType.ifBlank { "在线支付" }
    }

/**
 * Statuses 10 and 20 make a voucher clickable in a card row, eligible as usableVoucher, and
 * therefore a condition for the navigate button.
 */
internal fun groupBuyVoucherUsable(status: Int): Boolean = status == 10 || status == 20
