package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantDashboard
import com.telravo.app.api.model.GroupBuyMerchantFunnel
import com.telravo.app.api.model.GroupBuyMerchantMe
import com.telravo.app.api.model.GroupBuyMerchantTodo
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantNoticeBlock

/** 可查看经营看板的角色。 */
private val DASHBOARD_ROLES = setOf("owner", "manager", "finance")

/** 可核销的角色。 */
private val VERIFY_ROLES = setOf("owner", "manager", "verifier")

/** 具有管理权限的角色。 */
private val MANAGE_ROLES = setOf("owner", "manager")

/** 财务相关角色。 */
private val FINANCE_ROLES = setOf("owner", "finance")

/** 商家头部卡：商家名、角色、钱包摘要/编号、可选的抽成提示。 */
@Composable
internal fun MerchantHeader(me: GroupBuyMerchantMe?, role: String, showWallet: Boolean) {
    // Blank names count as missing. The order is the dashboard's display name, then the session's
    // cached merchant name, then a fixed placeholder, so the header never shows an empty title.
    val merchantName = me?.merchant?.displayName?.takeIf { it.isNotBlank() }
        ?: GroupBuyMerchantSession.merchantName().takeIf { it.isNotBlank() }
        ?: "团购商家"
    // The role reported by the server wins. The passed-in role is used only while no account data
    // has loaded.
    val currentRole = me?.account?.role ?: role

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1 makes the name take the remaining width and pushes the role pill to
            // the end of the row.
            Text(
                text = merchantName,
                color = GroupBuyColors.titleText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            GbMerchantStatusPill(gbMerchantRoleText(currentRole), GroupBuyColors.accent)
        }

        // 钱包摘要（有钱包数据且允许展示）/ 商家编号
        val wallet = me?.wallet
        // Wallet figures need both wallet data and permission to show them. Otherwise the merchant
        // number is shown, or "-" when no account data has loaded.
        if (wallet != null && showWallet) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                HeaderMetric(label = "可提现", value = gbMerchantCents(wallet.availableCents))
                HeaderMetric(label = "待结算", value = gbMerchantCents(wallet.pendingCents))
            }
        } else {
            Text(
                text = "商家编号：${me?.merchant?.merchantNo ?: "-"}",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp
            )
        }

        // 平台抽成提示
        if (me != null && me.commissionRateSource.isNotBlank()) {
            // Any source other than "merchant" is labelled as the platform default. The whole hint
            // is skipped when the source is blank.
            val sourceText = if (me.commissionRateSource == "merchant") "平台单独设置" else "平台默认"
            // Zero or negative rates are shown as commission-free, not as a percentage.
            val rateText = if (me.commissionRateBp <= 0) "免佣" else gbMerchantBpPercentText(me.commissionRateBp)
            Text(
                text = "平台抽成 $rateText（$sourceText）",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun HeaderMetric(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = label, color = GroupBuyColors.hintText, fontSize = 11.sp)
        Text(
            text = value,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 今日数据卡：今日核销 / 订单 / 待处理退款 / 实收 / 核销金额 / 在售商品与门店。需要看板权限。 */
@Composable
internal fun TodayStats(
    dashboard: GroupBuyMerchantDashboard,
    pendingRefunds: Long,
    showDashboard: Boolean,
    canVerify: Boolean,
    onVerify: () -> Unit,
    onOrders: () -> Unit
) {
    // Without dashboard permission the function returns early and never reads dashboard fields.
    // The quick actions are still shown so a verifier keeps its verify and order entry points.
    if (!showDashboard) {
        // 无看板权限：仅提示并提供快捷入口。
        MerchantNoticeBlock(
            title = "当前账号无经营看板权限",
            text = "核销员账号仅可处理核销与查看订单。"
        )
        TodayQuickActions(canVerify = canVerify, onVerify = onVerify, onOrders = onOrders)
        return
    }

    Text(
        text = "今日经营",
        color = GroupBuyColors.titleText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
    // The quick actions are rendered in both branches, so they are always present whatever the
    // permission.
    TodayQuickActions(canVerify = canVerify, onVerify = onVerify, onOrders = onOrders)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each cell has a weight of 1, so the two cells in a row split the width equally.
        StatCell(label = "今日核销", value = dashboard.today.verifyCount.toString(), modifier = Modifier.weight(1f))
        StatCell(label = "今日订单", value = dashboard.today.payCount.toString(), modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The pending refund count comes from the caller, not from the dashboard's today figures.
        StatCell(label = "待处理退款", value = pendingRefunds.toString(), modifier = Modifier.weight(1f))
        StatCell(label = "今日实收", value = gbMerchantCents(dashboard.today.settleAmountCents), modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        StatCell(label = "今日核销金额", value = gbMerchantCents(dashboard.today.verifyAmountCents), modifier = Modifier.weight(1f))
        StatCell(
            label = "在售商品 / 门店",
            value = "${dashboard.dealCount} / ${dashboard.storeCount}",
            modifier = Modifier.weight(1f)
        )
    }
}

/** 工作台常驻快捷入口：扫码核销 / 订单管理。 */
@Composable
private fun TodayQuickActions(canVerify: Boolean, onVerify: () -> Unit, onOrders: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The verify entry is hidden without verify permission. The order entry is always shown,
        // and when it is alone its weight of 1 lets it fill the whole row.
        if (canVerify) {
            GbMerchantEntryCell(
                title = "扫码核销",
                subtitle = "扫码 / 券码",
                onClick = onVerify,
                modifier = Modifier.weight(1f)
            )
        }
        GbMerchantEntryCell(
            title = "订单管理",
            subtitle = "订单与券码",
            onClick = onOrders,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = label, color = GroupBuyColors.subText, fontSize = 12.sp)
        Text(
            text = value,
            color = GroupBuyColors.titleText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** 待办事项卡（角标数 -> 各对应模块的管理入口）。 */
@Composable
internal fun TodoCard(
    todo: GroupBuyMerchantTodo,
    onRefunds: () -> Unit,
    onReviews: () -> Unit,
    onExpiring: () -> Unit
) {
    GbMerchantCard {
        GbMerchantSectionTitle("待办事项")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TodoCell(label = "待处理退款", count = todo.pendingRefundCount, onClick = onRefunds, modifier = Modifier.weight(1f))
            TodoCell(label = "待审核评价", count = todo.pendingReviewCount, onClick = onReviews, modifier = Modifier.weight(1f))
            TodoCell(label = "即将过期券", count = todo.expiringVoucherCount, onClick = onExpiring, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun TodoCell(label: String, count: Long, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = count.toString(),
            color = if (count > 0) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = label, color = GroupBuyColors.subText, fontSize = 11.sp)
    }
}

/** 转化漏斗卡：曝光/点击/下单/支付/核销/退款，转化率。 */
@Composable
internal fun FunnelCard(funnel: GroupBuyMerchantFunnel) {
    GbMerchantCard {
        GbMerchantSectionTitle("转化漏斗")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FunnelCount(label = "曝光", value = funnel.exposure, modifier = Modifier.weight(1f))
            FunnelCount(label = "点击", value = funnel.click, modifier = Modifier.weight(1f))
            FunnelCount(label = "下单", value = funnel.orderCount, modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FunnelCount(label = "支付", value = funnel.payCount, modifier = Modifier.weight(1f))
            FunnelCount(label = "核销", value = funnel.verifyCount, modifier = Modifier.weight(1f))
            FunnelCount(label = "退款", value = funnel.refundCount, modifier = Modifier.weight(1f))
        }
        GbMerchantDivider()
        // Each row shows a rate supplied by the funnel data. Nothing here computes it from the
        // counts above.
        FunnelRateRow("曝光 → 点击", funnel.exposureClickRate)
        FunnelRateRow("点击 → 下单", funnel.clickOrderRate)
        FunnelRateRow("下单 → 支付", funnel.orderPayRate)
        FunnelRateRow("支付 → 核销", funnel.payVerifyRate)
        FunnelRateRow("支付 → 退款", funnel.payRefundRate)
    }
}

@Composable
private fun FunnelCount(label: String, value: Long, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = value.toString(),
            color = GroupBuyColors.titleText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(text = label, color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}

@Composable
private fun FunnelRateRow(label: String, rate: Double) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = gbMerchantRateText(rate),
            color = GroupBuyColors.titleText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** 今日核销明细卡（前几条 + 查看全部）。 */
@Composable
internal fun TodayVerifySection(records: List<GroupBuyMerchantVerifyRecord>, total: Long, onAll: () -> Unit) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "今日核销明细",
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "查看全部",
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                modifier = Modifier.groupBuyClickable(onAll)
            )
        }
        // An empty list shows a placeholder, and the footer check is skipped.
        if (records.isEmpty()) {
            Text(text = "今日暂无核销记录", color = GroupBuyColors.hintText, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 8.dp))
        } else {
            // At most five rows are listed. The full list is reached through "查看全部".
            records.take(5).forEach { record ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = record.voucherCode.ifBlank { record.voucherId },
                            color = GroupBuyColors.titleText,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = gbMerchantTimeText(record.verifyTime) + " · " + record.displayStaff,
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    Text(
                        text = gbMerchantCents(record.verifyAmountCents),
                        color = GroupBuyColors.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // The footer appears when the server total exceeds the rows received, or when more
            // than five rows were received and only five are shown. For example, 3 records with
            // total 3 shows no footer, while 7 records with total 7 shows five rows plus "共 7
            // 条今日核销".
            if (total > records.size || records.size > 5) {
                Text(
                    text = "共 $total 条今日核销",
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
        }
    }
}
