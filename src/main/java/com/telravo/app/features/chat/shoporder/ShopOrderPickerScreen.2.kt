package com.telravo.app.features.chat.shoporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.features.shop.shopSubOrderStatusText
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

/** 选择店铺订单发送的卡片样式。 */
@Composable
private fun ShopOrderPickerRow(
    order: ShopOrder,
    merchantId: Long,
    onClick: () -> Unit,
) {
    // Uses the sub-order that belongs to this merchant, or null if the order has none for it.
    // Remembered per order and merchant so recomposition skips the scan.
    val sub = remember(order, merchantId) {
        order.subOrders.firstOrNull { it.merchantId == merchantId }
    }
    // Only the first preview item is shown. With no items, cover and title are empty strings.
    val preview = order.itemsPreview.firstOrNull()
    val cover = preview?.goodsCover.orEmpty()
    val title = preview?.goodsTitle.orEmpty()
    // Falls back to the order-level status when this merchant has no sub-order, or when the
    // sub-order text comes back null or blank; ifBlank turns blank into null so the elvis applies.
    val status = sub?.let {
        shopSubOrderStatusText(it.statusText, it.afterSaleStatus)?.ifBlank { null }
    } ?: order.statusText

    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners. Padding comes after, so the whole card is tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ShopColors.cardBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets a long order number ellipsize while the status keeps its full width.
            Text(
                "订单号 ${order.orderNo}",
                fontSize = 12.sp,
                color = ShopColors.hintText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                status,
                fontSize = 13.sp,
                color = if (order.isPending) ShopColors.accent else ShopColors.subText,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(10.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F5F5)),
            ) {
                // A blank cover leaves the grey placeholder instead of asking the loader for an
                // empty model.
                if (cover.isNotBlank()) {
                    AsyncImage(
                        model = cover,
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Weighted so the title column absorbs the space and the price stays fully visible.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    fontSize = 14.sp,
                    color = ShopColors.titleText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    order.itemCountText,
                    fontSize = 12.sp,
                    color = ShopColors.hintText,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                "¥${shopYuan(order.amountCents)}",
                fontSize = 15.sp,
                color = ShopColors.accent,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
