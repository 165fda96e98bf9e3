package com.telravo.app.features.merchant.order

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.merchant.merchantOrderStatusText
import com.telravo.app.features.shop.ShopShipDeadlineLine
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

@Composable
fun MerchantOrderCard(order: MerchantSubOrder, onOpen: () -> Unit) {
    ShopTradeCard {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank sub-order number falls back to "#" plus the id. The weight keeps this on one
            // ellipsized line so the status text on the right is never pushed out.
            Text(
                order.subOrderNo.ifBlank { "#${order.id}" },
                fontSize = 12.sp,
                color = ShopColors.hintText,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The label also reflects the after-sale status, but its colour depends only on the
            // order status.
            Text(
                merchantOrderStatusText(order.status, order.afterSaleStatus),
                fontSize = 13.sp,
                color = statusColor(order.status),
                fontWeight = FontWeight.Medium,
            )
        }
        // The phone number only appears together with a non-blank receiver name.
        if (order.receiverName.isNotBlank()) {
            ShopTradeInfoLine("收货人", "${order.receiverName}  ${order.receiverPhone}")
        }
        ShopTradeInfoLine("下单时间", shopFormatDateTime(order.createTime))
        if (order.hasShipDeadline) {
            ShopShipDeadlineLine(
                order.shipDeadlineDays,
                order.shipOverdue,
                order.shipRemainSeconds,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The line is keyed on the tracking number alone, so the company part may be blank.
        if (order.expressNo.isNotBlank()) {
            ShopTradeInfoLine("物流", "${order.expressCompany} ${order.expressNo}")
        }
        if (order.afterSaleStatus.isNotBlank()) {
            ShopTradeInfoLine("售后", merchantAfterSaleStatusText(order.afterSaleStatus), valueColor = ShopColors.accent)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the details button to the end of the row.
            Text(
                "¥${shopYuan(order.amountCents)}",
                fontSize = 16.sp,
                color = ShopColors.titleText,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            ShopTradeButton("查看详情", onOpen, compact = true)
        }
    }
}

/**
 * Unrecognised statuses get the same colour as "completed".
 */
private fun statusColor(status: String): Color = when (status) {
    "paid" -> ShopColors.accent
    "awaiting_receipt" -> ShopColors.star
    "completed" -> ShopColors.subText
    "cancelled" -> ShopColors.hintText
    else -> ShopColors.subText
}
