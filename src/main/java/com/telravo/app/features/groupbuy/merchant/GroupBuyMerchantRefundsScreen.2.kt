package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantRefund
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

@Composable
internal fun RefundTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // Background and click come before padding, so the padded area is part of the tap target.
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
            // A blank or whitespace-only refund number falls back to the record id.
            Text(
                text = refund.refundNo.ifBlank { refund.id },
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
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
            Text(
                text = gbMerchantCents(refund.refundAmountCents),
                color = GroupBuyColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Skip the row when there is no reason, so no bare "原因：" prefix is shown.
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
            // Same fallback as above: a blank order number shows the order id instead.
            Text(
                text = "订单 ${if (refund.orderNo.isBlank()) refund.orderId else refund.orderNo}",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            Text(gbMerchantTimeText(refund.createTime), color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
        // Hidden when the voucher count is zero or negative.
        if (refund.voucherCount > 0) {
            Text("涉及 ${refund.voucherCount} 张券", color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
    }
}

/**
 * Statuses 10 and 20 (pending review) and any unknown code have no branch here, so they all fall
 * through to the orange default.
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
 * Each pair is a status filter and its tab label. The 待审核 tab covers two status codes, joined by a
 * comma in one filter string.
 */
internal val REFUND_TABS = listOf(
    "" to "全部",
    "10,20" to "待审核",
    "30" to "退款中",
    "40" to "已退款",
    "50" to "失败",
    "60" to "已拒绝"
)

/**
 * Must stay equal to the key of the 全部 tab in REFUND_TABS.
 */
private const val REFUND_FILTER_ALL = ""
