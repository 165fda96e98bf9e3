/*
 * Renders a merchant's group-buy order list with a keyword box, a collapsible panel of four extra
 * filters, a horizontally scrolling status tab strip and a paged list. Content collects fifteen
 * flows from its screen model and sends every user action back as a call on that model. The model
 * therefore owns all filter, paging and error state, and this code only reads that state and
 * redraws. When the model's expired flag becomes true, the screen swaps itself for the merchant
 * login screen. OrderTab draws one status tab, and OrderCard draws one order row that opens the
 * order's detail screen on tap.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.core.navigation.AppNavigator
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantOrder

/**
 * GroupBuyMerchantOrdersScreen — merchant order list.
 * Keyword search above the status tab strip, plus an extra filter panel
 * (deal_id / store_id / voucher_code / user_keyword — 4 fields).
 * A "refresh" menu action reloads the list.
 */
class GroupBuyMerchantOrdersScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen's entry in Voyager's navigator, so
        // typed filters and loaded pages outlive recomposition and survive a return from the
        // detail screen.
        val model = rememberScreenModel { GroupBuyMerchantOrdersScreenModel() }
        // Each collectAsState read subscribes this composable to one model flow, so a change to
        // any of the fifteen values recomposes Content.
        val orders by model.orders.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val status by model.status.collectAsState()
        val keyword by model.keyword.collectAsState()
        val dealId by model.dealId.collectAsState()
        val storeId by model.storeId.collectAsState()
        val voucherCode by model.voucherCode.collectAsState()
        val userKeyword by model.userKeyword.collectAsState()
        val showFilters by model.showFilters.collectAsState()
        val filterActive by model.filterActive.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // The effect is keyed on expired, so it reruns only when that value changes and navigates
        // only on the true case. Using replace instead of push means going back from the login
        // screen cannot land on this session-expired list.
        androidx.compose.runtime.LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }

        // The menu's refresh calls load with reset = true, the same call the empty view's retry
        // uses. The footer's load-more button calls it with reset = false instead.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", { model.load(reset = true) }))

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "订单管理", onBack = { com.telravo.app.core.navigation.AppNavigator.pop() })

            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing only reports text through onKeywordChange. The box next to the field is
                // what calls model.search(). Weight(1f) gives the field all width left after the
                // fixed 64 dp button and the 10 dp spacer.
                MerchantField(keyword, model::onKeywordChange, "订单号", Modifier.weight(1f), keyboardType = KeyboardType.Text)
                androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                Box(
                    Modifier.height(44.dp).width(64.dp)
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                        .groupBuyClickable { model.search() },
                    contentAlignment = Alignment.Center,
                ) { androidx.compose.material3.Text("搜索", color = GroupBuyColors.accent, fontSize = 13.sp) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .padding(horizontal = 16.dp, vertical = 2.dp).padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label text follows showFilters, so the same link reads as expand or
                // collapse, and tapping it always calls toggleFilters.
                androidx.compose.material3.Text(
                    if (showFilters) "收起筛选" else "更多筛选",
                    modifier = Modifier.groupBuyClickable { model.toggleFilters() },
                    color = GroupBuyColors.accent, fontSize = 12.sp,
                )
                // filterActive comes from the model. The "已筛选" marker and the clear link both
                // depend on it, so they appear and disappear together.
                if (filterActive) {
                    androidx.compose.material3.Text(
                        "· 已筛选", modifier = Modifier.padding(start = 6.dp),
                        color = GroupBuyColors.hintText, fontSize = 11.sp,
                    )
                }
                // The weighted spacer takes all free width, which pushes the clear link to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))
                if (filterActive) {
                    androidx.compose.material3.Text(
                        "清除", modifier = Modifier.groupBuyClickable { model.resetFilters() },
                        color = GroupBuyColors.subText, fontSize = 12.sp,
                    )
                }
            }

            // The panel is composed only while showFilters is true. Its field values live in the
            // model, so collapsing and reopening the panel keeps what was typed.
            if (showFilters) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                        .padding(horizontal = 16.dp).padding(bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // KeyboardType.Number only chooses the soft keyboard for the ID fields. The
                    // text is still passed on as a String through onDealIdChange and
                    // onStoreIdChange.
                    MerchantField(dealId, model::onDealIdChange, "商品 ID（deal_id）", keyboardType = androidx.compose.ui.text.input.KeyboardType.Number)
                    MerchantField(storeId, model::onStoreIdChange, "门店 ID（store_id）", keyboardType = androidx.compose.ui.text.input.KeyboardType.Number)
                    MerchantField(voucherCode, model::onVoucherCodeChange, "券码（voucher_code）", keyboardType = KeyboardType.Text)
                    MerchantField(userKeyword, model::onUserKeywordChange, "用户昵称 / 手机号（user_keyword）", keyboardType = KeyboardType.Text)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Reset and query split the row evenly through equal weights. Reset calls
                        // the same resetFilters as the clear link above.
                        Box(
                            Modifier.weight(1f).height(40.dp)
                                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                                .groupBuyClickable { model.resetFilters() },
                            contentAlignment = Alignment.Center,
                        ) { androidx.compose.material3.Text("重置", color = GroupBuyColors.subText, fontSize = 13.sp) }
                        // Query calls the same model.search() as the button beside the keyword
                        // field, so both buttons start one search.
                        Box(
                            Modifier.weight(1f).height(40.dp)
                                .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                                .groupBuyClickable { model.search() },
                            contentAlignment = Alignment.Center,
                        ) { androidx.compose.material3.Text("查询", color = GroupBuyColors.accent, fontSize = 13.sp) }
                    }
                }
            }

            // The remembered scroll state keeps the tab strip's horizontal offset when the list
            // below recomposes.
            val tabsScroll = rememberScrollState()
            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .horizontalScroll(tabsScroll).padding(horizontal = 16.dp, vertical = 4.dp).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair gives a status value and its label. A tab is selected when the model's
                // status equals its value, so a null status highlights the "全部" tab.
                ORDER_TABS.forEach { (value, label) ->
                    OrderTab(label, status == value) { model.setStatus(value) }
                }
            }

            // A non-blank error appears as a line above the list. When the list is empty, the same
            // text also becomes the empty view's message.
            if (error.isNotBlank()) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    MerchantErrorLine(error)
                }
            }

            // The spinner replaces the content only when loading and no orders are held. A reload
            // over an existing list keeps showing the old cards until new data arrives.
            if (loading && orders.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else if (orders.isEmpty()) {
                // The empty branch is reached only when loading is false. Its retry button calls
                // load(reset = true).
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    GroupBuyEmptyView(
                        message = if (error.isNotBlank()) error else "暂无订单",
                        actionText = "重试",
                        onAction = { model.load(reset = true) },
                    )
                }
            } else {
                // Weight(1f) lets the list fill the height left below the fixed header rows.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A blank orderId falls back to orderNo as the item key. LazyColumn requires
                    // every key to be unique, so an order that a later page repeats is shown once.
                    items(orders.distinctBy { it.orderId.ifBlank { it.orderNo } }, key = { it.orderId.ifBlank { it.orderNo } }) { o -> OrderCard(o) { AppNavigator.push(GroupBuyMerchantOrderDetailScreen(o.orderId)) } }
                    // The footer's states are checked in order: loadingMore first, then hasMore,
                    // then the total. For example, with loadingMore true and hasMore true it shows
                    // "加载中…", so the load-more button cannot be tapped again while a page is in
                    // flight.
                    item {
                        Box(
                            Modifier.fillMaxWidth().height(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (loadingMore) {
                                androidx.compose.material3.Text("加载中…", color = GroupBuyColors.hintText, fontSize = 12.sp)
                            } else if (hasMore) {
                                androidx.compose.material3.Text(
                                    "加载更多",
                                    modifier = Modifier
                                        .background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                                        .groupBuyClickable { model.load(reset = false) }
                                        .padding(horizontal = 20.dp, vertical = 8.dp),
                                    color = GroupBuyColors.accent, fontSize = 13.sp,
                                )
                            } else {
                                // The total shown here is the model's total value, not the size of
                                // the list, so the two can differ when duplicates are dropped by
                                // distinctBy.
                                androidx.compose.material3.Text(
                                    "共 $total 条",
                                    color = GroupBuyColors.hintText, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 商家端：团购订单 Tab：全部 / 待使用 / 部分使用 / 已完成 / 退款中 / 已退款 */
private val ORDER_TABS = listOf<Pair<Int?, String>>(
    null to "全部",
    20 to "待使用",
    25 to "部分使用",
    30 to "已完成",
    40 to "退款中",
    50 to "已退款"
)

/**
 * Draws one rounded status chip whose background and text color both switch on selected, and
 * maxLines = 1 keeps each label on one line inside the horizontally scrolling strip.
 */
@Composable
private fun OrderTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(
                if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(15.dp)
            )
            .groupBuyClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

/**
 * Draws one tappable order card showing the order number, status pill, deal title, quantity with
 * store, voucher usage, paid amount and creation time. Blank text fields fall back to fixed labels
 * or to the other identifier. Tapping runs the caller's onClick.
 */
@Composable
internal fun OrderCard(order: GroupBuyMerchantOrder, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .groupBuyClickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header prefers orderNo and shows orderId only when orderNo is blank, which is
            // the reverse of the list's key fallback.
            Text(
                text = order.orderNo.ifBlank { order.orderId },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The pill text comes from gbMerchantOrderStatusText with the numeric status and the
            // server's statusText. The color is picked by status: 30 gets a fixed green literal,
            // 40 and 50 get accent, 60 gets hintText, and anything else gets star. For example,
            // status 20 or 25 shows in the star color.
            GbMerchantStatusPill(
                text = gbMerchantOrderStatusText(order.status, order.statusText),
                color = when (order.status) {
                    30 -> Color(0xFF16A34A)
                    40, 50 -> GroupBuyColors.accent
                    60 -> GroupBuyColors.hintText
                    else -> GroupBuyColors.star
                }
            )
        }
        Text(
            text = order.dealTitle.ifBlank { "团购订单" },
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = "数量 ${order.quantity} · ${order.storeName.ifBlank { "未指定门店" }}",
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp
                )
                // The voucher usage line is drawn only when voucherCount is above zero, so orders
                // with no vouchers show just the quantity row.
                if (order.voucherCount > 0) {
                    Text(
                        text = "券码已用 ${order.usedVoucherCount} / ${order.voucherCount}",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // payAmountCents is an amount in cents, formatted for display by the
                // gbMerchantCents extension.
                Text(
                    text = order.payAmountCents.gbMerchantCents(),
                    color = GroupBuyColors.accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // createTime is turned into display text by the gbMerchantTimeText extension.
                Text(
                    text = order.createTime.gbMerchantTimeText(),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
        }
    }
}
