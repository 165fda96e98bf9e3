package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantRefundDetail
import com.telravo.app.features.groupbuy.components.GroupBuyColors

@Composable
private fun RefundSummaryCard(detail: GroupBuyMerchantRefundDetail) {
    // With no refund the card emits nothing, not an empty card.
    val refund = detail.refund ?: return
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the spare width, pushing the status pill to the row's end.
            GbMerchantSectionTitle(title = "退款信息", modifier = Modifier.weight(1f))
            GbMerchantStatusPill(
                text = gbMerchantRefundStatusText(refund.status, refund.statusText),
                color = refundStatusColor(refund.status)
            )
        }
        Text(
            text = gbMerchantCents(refund.refundAmountCents),
            color = GroupBuyColors.accent,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        GbMerchantInfoRow("退款单号", refund.refundNo)
        GbMerchantInfoRow("订单号", refund.orderNo)
        GbMerchantInfoRow("退款类型", gbMerchantRefundTypeText(refund.refundType))
        val reasonText = refund.reasonText
        // A blank reason text falls back to the raw reason code, so the row never shows empty.
        GbMerchantInfoRow("退款原因", reasonText.ifBlank { refund.reasonCode })
        GbMerchantInfoRow("申请时间", gbMerchantTimeText(refund.createTime))
        GbMerchantInfoRow("审核时间", gbMerchantTimeText(refund.auditTime))
        // The following rows appear only when their value is present: a non-null success time,
        // non-blank channel fields or fail reason, and a retry count above zero.
        if (refund.successTime != null) GbMerchantInfoRow("退款完成", gbMerchantTimeText(refund.successTime))
        if (refund.channel.isNotBlank()) GbMerchantInfoRow("退款渠道", refund.channel)
        if (refund.channelStatus.isNotBlank()) GbMerchantInfoRow("渠道状态", refund.channelStatus)
        if (refund.retryCount > 0) GbMerchantInfoRow("重试次数", refund.retryCount.toString())
        if (refund.failReason.isNotBlank()) GbMerchantInfoRow("失败原因", refund.failReason, valueColor = GroupBuyColors.accent)
    }
}

@Composable
private fun RefundOrderCard(detail: GroupBuyMerchantRefundDetail) {
    // With no linked order this card is skipped entirely.
    val order = detail.order ?: return
    GbMerchantCard {
        GbMerchantSectionTitle("关联订单")
        GbMerchantInfoRow("订单号", order.orderNo)
        GbMerchantInfoRow("订单状态", gbMerchantOrderStatusText(order.status))
        GbMerchantInfoRow("订单金额", gbMerchantCents(order.totalAmountCents))
        GbMerchantInfoRow("实付金额", gbMerchantCents(order.payAmountCents))
        GbMerchantInfoRow("已退金额", gbMerchantCents(order.refundedAmountCents))
        GbMerchantInfoRow("支付方式", gbMerchantPayTypeText(order.payType))
        GbMerchantInfoRow("下单时间", gbMerchantTimeText(order.createTime))
    }
}
