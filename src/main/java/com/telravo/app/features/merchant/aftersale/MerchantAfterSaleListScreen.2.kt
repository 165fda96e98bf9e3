package com.telravo.app.features.merchant.aftersale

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

import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

@Composable
internal fun AfterSaleCard(sale: MerchantAfterSale, onOpen: () -> Unit) {
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                merchantAfterSaleStatusText(sale.status, sale.isReturnRefund()),
                modifier = Modifier.weight(1f),
                color = afterSaleStatusColor(sale.status),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Text("¥${shopYuan(sale.amountCents)}", color = ShopColors.titleText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        Text(
            text = sale.subOrderNo.takeUnless { it.isBlank() } ?: "#${sale.subOrderId}",
            color = ShopColors.hintText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        ShopTradeInfoLine("退款原因", sale.reason)
        if (sale.description.isNotBlank()) {
            ShopTradeInfoLine("补充说明", sale.description, ShopColors.accent)
        }
        ShopTradeInfoLine("申请时间", shopFormatDateTime(sale.createTime))
        // The reject reason shows only while the status is "rejected", even if the field is set.
        if (sale.status == "rejected" && sale.rejectReason.isNotBlank()) {
            ShopTradeInfoLine("拒绝理由", sale.rejectReason)
        }
        // A refund error is shown in any status whenever it is non-blank.
        if (sale.refundError.isNotBlank()) {
            ShopTradeInfoLine("退款失败", sale.refundError, ShopColors.accent)
        }

        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (sale.status == "applied") {
                Text("等待处理", modifier = Modifier.weight(1f), color = ShopColors.accent, fontSize = 12.sp)
            } else {
                // The empty weighted Text takes the space the hint would fill, so the button stays
                // at the right edge in every status.
                Text("", modifier = Modifier.weight(1f))
            }
            // The button is primary only for "applied" sales, matching the hint beside it.
            ShopTradeButton("查看详情", onClick = onOpen, primary = sale.status == "applied")
        }
    }
}

/**
 * Any status not listed here, including unknown ones, gets subText.
 */
private fun afterSaleStatusColor(status: String): Color {
    return when (status) {
        "applied" -> ShopColors.accent
        "approved", "refunding" -> ShopColors.star
        "rejected" -> ShopColors.hintText
        else -> ShopColors.subText
    }
}
