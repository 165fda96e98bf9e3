/*
 * Shows the merchant's refund review list. A screen model exposes state flows for the rows, total,
 * loading and paging flags, status filter, keyword, error and an expired flag, and the screen
 * collects them all. From top to bottom it draws a search row, status tabs, an optional error
 * line, and then a spinner, an empty view or the list. User actions go back to the model as
 * search(), setFilter(value), load(true) for refresh and retry, and load(false) for "load more".
 * Tapping a card pushes the detail screen with that refund's id, and an expired flag sends the
 * user to the merchant login screen.
 */
package com.telravo.app.features.groupbuy.merchant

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantRefund

/**
 * initialKeyword is handed to the screen model. orderContext is only displayed in the banner and
 * is never passed to the model.
 */
data class GroupBuyMerchantRefundsScreen(
    private val initialKeyword: String = "",
    private val orderContext: String = "",
) : Screen {
    @Composable
    override fun Content() {
        // Voyager runs this factory only when no model is cached for this screen, so
        // initialKeyword seeds the model once and later recompositions reuse it.
        val model = rememberScreenModel { GroupBuyMerchantRefundsScreenModel(initialKeyword) }
        val refunds by model.refunds.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val statusFilter by model.statusFilter.collectAsState()
        val keyword by model.keyword.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // Keyed on expired, so the effect runs again each time the flag changes. It navigates only
        // when the flag is true, swapping this screen for the login screen instead of stacking on
        // top of it.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }
        // The mini-program menu gets a 刷新 entry that calls the same load(true) as the empty view's
        // 重试 button.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", { model.load(true) }))
        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar("退款审核", onBack = { AppNavigator.pop() })
            // The banner appears only when the screen was opened with a non-blank orderContext.
            if (orderContext.isNotBlank()) {
                Text(
                    "来自订单 $orderContext 的退款记录",
                    Modifier.fillMaxWidth().background(GroupBuyColors.cardBg).padding(horizontal = 16.dp, vertical = 6.dp),
                    color = GroupBuyColors.hintText, fontSize = 11.sp,
                )
            }
            Row(
                Modifier.fillMaxWidth().background(GroupBuyColors.cardBg).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field writes through onKeywordChange, and the 搜索 box next to it is what
                // calls search().
                MerchantField(keyword, model::onKeywordChange, "退款单号 / 订单号", Modifier.weight(1f), KeyboardType.Text)
                Spacer(Modifier.width(10.dp))
                Box(
                    Modifier.height(44.dp).width(64.dp)
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                        .groupBuyClickable { model.search() },
                    contentAlignment = Alignment.Center,
                ) { Text("搜索", color = GroupBuyColors.accent, fontSize = 13.sp) }
            }
            Row(
                Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A tab is highlighted when its value equals statusFilter. The 待审核 tab sends
                // "10,20", so one tab stands for two status codes.
                REFUND_TABS.forEach { (value, label) -> RefundTab(label, statusFilter == value) { model.setFilter(value) } }
            }
            // The error line shows whenever error is non-blank, even above existing rows. When the
            // list is empty, the same text also becomes the empty view's message.
            if (error.isNotBlank()) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    MerchantErrorLine(error)
                }
            }
            when {
                // The spinner appears only while loading with no rows. A reload with rows already
                // present keeps the old list on screen, and an empty, idle state falls through to
                // the empty view.
                loading && refunds.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                refunds.isEmpty() -> Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "暂无退款单" },
                        actionText = "重试", onAction = { model.load(true) },
                    )
                }
                else -> LazyColumn(
                    Modifier.weight(1f), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows with a blank id fall back to refundNo as the key. LazyColumn keys must
                    // be unique, so a row that a later page repeats is shown once.
                    items(refunds.distinctBy { it.id.ifBlank { it.refundNo } }, key = { it.id.ifBlank { it.refundNo } }) { refund ->
                        RefundCard(refund) { AppNavigator.push(GroupBuyMerchantRefundDetailScreen(refund.id)) }
                    }
                    // The footer checks loadingMore before hasMore, so a page fetch in progress
                    // hides the button. With hasMore false and total 23, it reads "共 23 条".
                    item {
                        Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                            when {
                                loadingMore -> Text("加载中…", color = GroupBuyColors.hintText, fontSize = 12.sp)
                                hasMore -> Text(
                                    "加载更多",
                                    Modifier.background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                                        .groupBuyClickable { model.load(false) }
                                        .padding(horizontal = 20.dp, vertical = 8.dp),
                                    color = GroupBuyColors.accent, fontSize = 13.sp,
                                )
                                else -> Text("共 $total 条", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one status tab as a rounded pill. Selection swaps the background to accentSoft and the
 * text to accent, and maxLines = 1 keeps labels from wrapping inside the horizontal scroll row.
 */
@Composable
internal fun RefundTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(
                if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(15.dp)
            )
            .groupBuyClickable(onClick)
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
 * Renders one refund as a tappable card: number and status pill, type and amount, optional reason,
 * order and time, and an optional voucher count.
 */
@Composable
internal fun RefundCard(refund: GroupBuyMerchantRefund, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .groupBuyClickable(onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 退款单号 + 状态胶囊
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows refundNo when present and falls back to id. This is the reverse of the list
            // key, which prefers id.
            Text(
                text = refund.refundNo.ifBlank { refund.id },
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The pill's label comes from gbMerchantRefundStatusText, which receives both the
            // numeric status and the server's statusText. Its colour comes from refundStatusColor
            // below.
            GbMerchantStatusPill(gbMerchantRefundStatusText(refund.status, refund.statusText), refundStatusColor(refund.status))
        }
        // 类型 + 金额
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = gbMerchantRefundTypeText(refund.refundType),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            // The amount is kept in cents and formatted by gbMerchantCents.
            Text(
                text = gbMerchantCents(refund.refundAmountCents),
                color = GroupBuyColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The reason row is skipped when blank, and a long reason is cut to two lines with an
        // ellipsis.
        if (refund.reasonText.isNotBlank()) {
            Text(
                text = "原因：${refund.reasonText}",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // The order label prefers orderNo and falls back to orderId when orderNo is blank.
            Text(
                text = "订单 ${if (refund.orderNo.isBlank()) refund.orderId else refund.orderNo}",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            Text(gbMerchantTimeText(refund.createTime), color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
        // The voucher line shows only for a positive count, so zero or negative counts hide it.
        if (refund.voucherCount > 0) {
            Text("涉及 ${refund.voucherCount} 张券", color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
    }
}

/**
 * Maps a numeric refund status to the pill colour. Codes 30, 40, 50 and 60 match the 退款中, 已退款, 失败
 * and 已拒绝 tabs, and 70 has a colour but no tab. Pending codes 10 and 20, and any unknown code,
 * fall through to the else colour.
 */
fun refundStatusColor(status: Int): Color = when (status) {
    40 -> Color(0xFF16A34A)
    30 -> GroupBuyColors.star
    50 -> GroupBuyColors.accent
    60 -> GroupBuyColors.subText
    70 -> GroupBuyColors.hintText
    else -> Color(0xFFEA580C)
}

/**
 * Each pair is (filter value sent to setFilter, tab label), and list order is the order the tabs
 * appear in the scroll row.
 */
internal val REFUND_TABS = listOf(
    REFUND_FILTER_ALL to "全部",
    "10,20" to "待审核",
    "30" to "退款中",
    "40" to "已退款",
    "50" to "失败",
    "60" to "已拒绝"
)

/**
 * The value the 全部 tab sends and the value statusFilter is compared against to highlight that tab.
 */
private const val REFUND_FILTER_ALL = ""
