/*
 * Renders the merchant settlement list and the cards that can show one settlement in full. Content
 * collects each StateFlow from GroupBuyMerchantSettlementsScreenModel and only reads it. User
 * actions go back to the model through refreshAll, onStatusChange or loadMore, or push a detail
 * screen. The model is refreshed whenever localIsTopScreen turns true. Filter values and
 * settlement status codes use the same integers, and the private helpers at the end turn those
 * integers into labels and colors.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantSettlement
import com.telravo.app.api.model.GroupBuyMerchantSettlementAccount
import com.telravo.app.api.model.GroupBuyMerchantSettlementDetailRow
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * initialStatus is read only inside the rememberScreenModel factory, so it seeds the model once.
 * Later filter changes live in model.status, not in this field.
 */
data class GroupBuyMerchantSettlementsScreen(
    val initialStatus: Int? = null
) : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyMerchantSettlementsScreenModel(initialStatus) }
        val wallet by model.wallet.collectAsState()
        val settlements by model.settlements.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val status by model.status.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Session expired: send the merchant back to the login screen.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        val isTopScreen = localIsTopScreen.current
        // The effect is keyed on isTopScreen, so it restarts each time the value changes. A
        // refresh runs on first display if the screen is already on top, and again each time the
        // screen comes back to the top, for example after the pushed detail screen is popped.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) model.refreshAll()
        }

        // Adds a refresh entry to the mini-program menu that calls the same refreshAll as the
        // empty-view button.
        MiniProgramMenuActions(
            MiniProgramMenuAction("刷新", onClick = { model.refreshAll() })
        )

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(
                title = "结算管理",
                onBack = { AppNavigator.pop() }
            )

            WalletSummaryCard(
                info = wallet,
                modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp)
            )

            SettlementFilterRow(
                selected = status,
                onSelect = { model.onStatusChange(it) },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
            )

            // A blank string means there is no error. A non-blank error sits above the list
            // without replacing it, so rows that are already loaded stay visible.
            if (error.isNotBlank()) {
                MerchantErrorLine(
                    text = error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                )
            }

            when {
                // The spinner shows only when nothing is loaded yet. A reload over existing rows
                // keeps the list on screen, and the loading flag is not drawn in that case.
                loading && settlements.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                // Reached when not loading and the list is empty, including after a filter that
                // matches nothing. The button offers a manual retry through refreshAll.
                settlements.isEmpty() -> GroupBuyEmptyView(
                    message = "暂无结算单",
                    modifier = Modifier.weight(1f),
                    actionText = "刷新",
                    onAction = { model.refreshAll() }
                )
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The count in the header comes from model.total, not from settlements.size,
                    // so it does not depend on how many pages are loaded.
                    item {
                        Text(
                            text = "共 $total 张结算单",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp
                        )
                    }
                    // Keys use settlement.id, so ids must be unique within the list. LazyColumn
                    // throws on duplicate keys, for example if a page returned by loadMore repeats
                    // a row.
                    items(settlements, key = { it.id }) { settlement ->
                        SettlementCard(
                            settlement = settlement,
                            onClick = { AppNavigator.push(GroupBuyMerchantSettlementDetailScreen(settlement.id)) }
                        )
                    }
                    // The footer is always the last item. Further pages load only when the user
                    // taps it, never on scroll.
                    item {
                        SettlementListFooter(
                            isLoadingMore = loadingMore,
                            hasMore = hasMore,
                            onLoadMore = { model.loadMore() }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each pair maps a chip label to a status code, in display order. A null code means no status
 * filter. Codes 0 and 10 match the labels gbMerchantSettlementStatusText gives them.
 */
private val GB_SETTLEMENT_FILTERS = listOf(
    "全部" to null,
    "待结算" to 0,
    "已结算" to 10
)

/**
 * A null info or a null wallet shows a dash for every metric and a loading hint next to the title.
 * The account line is built only from its non-blank parts.
 */
@Composable
internal fun WalletSummaryCard(info: GroupBuyMerchantWalletInfo?, modifier: Modifier = Modifier) {
    val wallet = info?.wallet
    GbMerchantCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("钱包", Modifier.weight(1f))
            if (wallet == null) {
                Text("加载中…", color = GroupBuyColors.hintText, fontSize = 11.sp)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            WalletMetric("可提现", wallet?.let { gbMerchantCents(it.availableCents) } ?: "—", Modifier.weight(1f), accent = true)
            WalletMetric("待结算", wallet?.let { gbMerchantCents(it.pendingCents) } ?: "—", Modifier.weight(1f))
            WalletMetric("冻结", wallet?.let { gbMerchantCents(it.frozenCents) } ?: "—", Modifier.weight(1f))
        }
        GbMerchantDivider()
        val account: GroupBuyMerchantSettlementAccount? = info?.settlementAccount
        // For example, bank "A" with a blank branch and account number "123" gives accountText "A"
        // and accountLine "A · 123". If every part is blank, accountLine is empty and the fallback
        // text is shown.
        val accountText = listOf(account?.bankName ?: "", account?.branch ?: "")
            .filter { it.isNotBlank() }.joinToString(" ")
        val accountLine = listOf(accountText, account?.accountNo ?: "")
            .filter { it.isNotBlank() }.joinToString(" · ")
        Text(
            text = if (accountLine.isBlank()) "未配置结算账户" else "结算账户  $accountLine",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The accent flag alone switches color, size and weight, so the first metric stands out from the
 * other two.
 */
@Composable
private fun WalletMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = GroupBuyColors.subText, fontSize = 11.sp)
        Text(
            text = value,
            color = if (accent) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = if (accent) 20.sp else 15.sp,
            fontWeight = if (accent) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun SettlementFilterRow(
    selected: Int?,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Because the check is selected == value, a null status highlights the first chip. A code
        // not in the list, such as 20, highlights no chip. Tapping the active chip still calls
        // onSelect with its value.
        GB_SETTLEMENT_FILTERS.forEach { (label, value) ->
            val active = selected == value
            Text(
                text = label,
                modifier = Modifier
                    .background(
                        if (active) GroupBuyColors.accentSoft else GroupBuyColors.cardBg,
                        RoundedCornerShape(14.dp)
                    )
                    .groupBuyClickable { onSelect(value) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (active) GroupBuyColors.accent else GroupBuyColors.subText,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Draws one settlement row, and the whole padded card is the tap target. Every amount goes through
 * gbMerchantCents, and the settlement number is shortened by gbMerchantShortNo.
 */
@Composable
internal fun SettlementCard(settlement: GroupBuyMerchantSettlement, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .groupBuyClickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${gbMerchantDateText(settlement.periodStart)} ~ ${gbMerchantDateText(settlement.periodEnd)}",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The label takes the text from the settlement itself when present, while the color
            // always comes from the numeric status.
            GbMerchantStatusPill(
                text = gbMerchantSettlementStatusLabel(settlement),
                color = gbMerchantSettlementStatusColor(settlement.status)
            )
        }
        Text(
            text = "结算单号 ${gbMerchantShortNo(settlement.settlementNo)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = "结算金额", color = GroupBuyColors.subText, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = gbMerchantCents(settlement.settleAmountCents),
                color = GroupBuyColors.accent,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.weight(1f))
            Text("›", color = GroupBuyColors.hintText, fontSize = 16.sp)
        }
        // The breakdown line has no maxLines, so on narrow widths it wraps instead of being cut
        // off.
        Text(
            text = "核销 ${gbMerchantCents(settlement.verifyAmountCents)} · 佣金 ${gbMerchantCents(settlement.commissionAmountCents)} · 退款 ${gbMerchantCents(settlement.refundAmountCents)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * isLoadingMore is checked before hasMore, so the button is hidden while a page is loading and
 * cannot be tapped again until the load ends.
 */
@Composable
internal fun SettlementListFooter(isLoadingMore: Boolean, hasMore: Boolean, onLoadMore: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.Center
    ) {
        when {
            isLoadingMore -> Text("加载中…", color = GroupBuyColors.hintText, fontSize = 11.sp)
            hasMore -> Text(
                text = "加载更多",
                modifier = Modifier
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(14.dp))
                    .groupBuyClickable(onClick = onLoadMore)
                    .padding(horizontal = 18.dp, vertical = 6.dp),
                color = GroupBuyColors.accent,
                fontSize = 12.sp
            )
            else -> Text("没有更多了", color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
    }
}

/**
 * Shows one settlement in full. Unlike SettlementCard, it shows the settlement number untrimmed
 * and adds the platform subsidy, settle time and remark.
 */
@Composable
internal fun SettlementInfoCard(settlement: GroupBuyMerchantSettlement) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("结算单信息", Modifier.weight(1f))
            GbMerchantStatusPill(
                text = gbMerchantSettlementStatusLabel(settlement),
                color = gbMerchantSettlementStatusColor(settlement.status)
            )
        }
        GbMerchantInfoRow("结算单号", settlement.settlementNo)
        GbMerchantInfoRow(
            "结算周期",
            "${gbMerchantDateText(settlement.periodStart)} ~ ${gbMerchantDateText(settlement.periodEnd)}"
        )
        GbMerchantInfoRow("核销金额", gbMerchantCents(settlement.verifyAmountCents))
        GbMerchantInfoRow("佣金", gbMerchantCents(settlement.commissionAmountCents))
        GbMerchantInfoRow("平台补贴", gbMerchantCents(settlement.promotionPlatformCents))
        GbMerchantInfoRow("退款", gbMerchantCents(settlement.refundAmountCents))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text(text = "结算金额", modifier = Modifier.width(84.dp), color = GroupBuyColors.subText, fontSize = 13.sp)
            Text(
                text = gbMerchantCents(settlement.settleAmountCents),
                color = GroupBuyColors.accent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
        GbMerchantInfoRow("状态", gbMerchantSettlementStatusLabel(settlement))
        GbMerchantInfoRow("结算时间", gbMerchantTimeText(settlement.settleTime))
        // The remark is passed through as is, so an empty remark reaches GbMerchantInfoRow
        // unchanged.
        GbMerchantInfoRow("备注", settlement.remark)
    }
}

/**
 * The title count is rows.size. Dividers are drawn only between rows (index > 0), so a single row
 * has none, and an empty list shows a placeholder instead.
 */
@Composable
internal fun SettlementDetailRowsCard(rows: List<GroupBuyMerchantSettlementDetailRow>) {
    GbMerchantCard {
        GbMerchantSectionTitle("按券明细（${rows.size}）")
        if (rows.isEmpty()) {
            Text("暂无明细", color = GroupBuyColors.hintText, fontSize = 12.sp)
        } else {
            rows.forEachIndexed { index, row ->
                if (index > 0) GbMerchantDivider()
                SettlementDetailRowItem(row)
            }
        }
    }
}

/**
 * Shows one voucher-level row. If the formatted code is blank it becomes "-", and the settle
 * amount appears both in the header and in the breakdown line.
 */
@Composable
private fun SettlementDetailRowItem(row: GroupBuyMerchantSettlementDetailRow) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = gbMerchantVoucherCodeText(row.voucherCode).ifBlank { "-" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = gbMerchantCents(row.settleAmountCents),
                color = GroupBuyColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        if (row.title.isNotBlank()) {
            Text(
                text = row.title,
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            text = "订单号 ${gbMerchantShortNo(row.orderNo)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "核销 ${gbMerchantCents(row.verifyAmountCents)} · 佣金率 ${gbMerchantBpPercentText(row.commissionRateBp)} · 结算 ${gbMerchantCents(row.settleAmountCents)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
        Text(
            text = "结算时间 ${gbMerchantTimeText(row.settleTime)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}

/**
 * Text supplied with the settlement wins whenever it is non-blank. Only a blank statusText falls
 * back to the local code-to-label table.
 */
private fun gbMerchantSettlementStatusLabel(settlement: GroupBuyMerchantSettlement): String =
    settlement.statusText.ifBlank { gbMerchantSettlementStatusText(settlement.status) }

/**
 * Any code outside 0, 10, 20, 30 and 40 gets a generic fallback label rather than an error.
 */
private fun gbMerchantSettlementStatusText(status: Int): String =
    when (status) {
        0 -> "待结算"
        10 -> "已结算"
        20 -> "已冲正"
        30 -> "人工挂起"
        40 -> "失败"
        else -> "未知状态"
    }

/**
 * Codes 20 and 40 share the accent color and 30 uses the muted sub-text color. Code 0 and every
 * unknown code fall into the else branch and share one color.
 */
private fun gbMerchantSettlementStatusColor(status: Int): Color =
    when (status) {
        10 -> Color(0xFF16A34A)
        20, 40 -> GroupBuyColors.accent
        30 -> GroupBuyColors.subText
        else -> Color(0xFFEA580C)
    }

/** 长单号截短展示：超过 18 位时保留前 10 位与后 6 位。 */
private fun gbMerchantShortNo(raw: String): String {
    // Trimming happens before both the empty check and the length check. For example, a
    // 24-character number becomes its first 10 characters, an ellipsis and its last 6, which is 17
    // characters. A number of exactly 18 characters is kept whole.
    val value = raw.trim()
    if (value.isEmpty()) return "-"
    return if (value.length <= 18) value else "${value.take(10)}…${value.takeLast(6)}"
}

/** 券码展示：8 位及以上的纯数字串按 4 位空格分组，便于核对。 */
private fun gbMerchantVoucherCodeText(raw: String): String {
    val value = raw.trim()
    // Codes shorter than 8, or containing any non-digit, are returned trimmed but otherwise
    // unchanged. Char::isDigit also accepts non-ASCII Unicode digits. For example, "1234567890"
    // becomes "1234 5678 90", since chunked leaves a shorter last group.
    if (value.length < 8 || !value.all(Char::isDigit)) return value
    return value.chunked(4).joinToString(" ")
}
