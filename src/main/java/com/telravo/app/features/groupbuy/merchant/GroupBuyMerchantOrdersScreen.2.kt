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

import com.telravo.app.api.model.GroupBuyMerchantOrder
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/** 商家端：团购订单 Tab：全部 / 待使用 / 部分使用 / 已完成 / 退款中 / 已退款 */
private val ORDER_TABS = listOf<Pair<Int?, String>>(
    null to "全部",
    20 to "待使用",
    25 to "部分使用",
    30 to "已完成",
    40 to "退款中",
    50 to "已退款"
)

@Composable
private fun OrderTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding, so the padding is part of the tap area.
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

@Composable
private fun OrderCard(order: GroupBuyMerchantOrder, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .groupBuyClickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows orderNo, falling back to orderId when orderNo is blank. Weight 1f gives the
            // status pill its full width first, so a long number is cut with an ellipsis rather
            // than pushing the pill out.
            Text(
                text = order.orderNo.ifBlank { order.orderId },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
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
        // A blank title shows a generic placeholder. Longer titles wrap to two lines, then end in
        // an ellipsis.
        Text(
            text = order.dealTitle.ifBlank { "团购订单" },
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Bottom alignment keeps the time text level with the last line of the left column,
        // whether or not the voucher line is shown.
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = "数量 ${order.quantity} · ${order.storeName.ifBlank { "未指定门店" }}",
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp
                )
                // The voucher usage line is shown only when the order has vouchers. A count of
                // zero hides it instead of showing "0 / 0".
                if (order.voucherCount > 0) {
                    Text(
                        text = "券码已用 ${order.usedVoucherCount} / ${order.voucherCount}",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = order.payAmountCents.gbMerchantCents(),
                    color = GroupBuyColors.accent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = order.createTime.gbMerchantTimeText(),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
        }
    }
}
