package com.telravo.app.features.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

val ShopOrderTabs = listOf(
    ShopTradeTab("all", "全部"),
    ShopTradeTab("pending", "待付款"),
    ShopTradeTab("paid", "待发货"),
    ShopTradeTab("awaiting_receipt", "待收货"),
    ShopTradeTab("completed", "已完成"),
    ShopTradeTab("after_sale", "退款")
)

@Composable
fun ShopOrderCard(
    order: ShopOrder,
    onOpen: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit,
    onConfirmSub: (ShopSubOrder) -> Unit,
    onAfterSale: (ShopSubOrder) -> Unit,
    onExpire: () -> Unit
) {
    // A tap anywhere on the card opens the order, with no ripple shown.
    ShopTradeCard(
        Modifier.clickableNoRipple(onOpen)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "订单号 ${order.orderNo}",
                color = ShopColors.hintText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text(
                shopOrderStatusText(order.statusText, order.subOrders),
                color = if (order.isPending) ShopColors.accent else ShopColors.subText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The countdown needs both a pending order and a known expiry. onExpire is handed down so
        // the caller can react when it reaches zero.
        if (order.isPending && order.expireAt != null) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopTradeCountdown(order.expireAt, onExpire, compact = true)
                Spacer(Modifier.width(6.dp))
                Text("后自动关闭", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        order.subOrders.forEach { ShopSubOrderBlock(it) }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(order.itemCountText, color = ShopColors.hintText, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("实付 ", color = ShopColors.subText, fontSize = 12.sp)
            Text(
                "¥${shopYuan(order.amountCents)}",
                color = ShopColors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Per-sub-order buttons are drawn above the order-wide pay and cancel buttons.
        ShopSubOrderActions(order.subOrders, onConfirmSub, onAfterSale)
        ShopOrderLevelActions(order, onPay, onCancel)
    }
}

@Composable
private fun ShopSubOrderBlock(order: ShopSubOrder) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // A blank merchant name falls back to a generic shop label.
            Text(
                order.merchantName.ifBlank { "店铺" },
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text(
                shopSubOrderStatusText(order.statusText, order.afterSaleStatus),
                color = if (order.status == "awaiting_receipt") ShopColors.accent else ShopColors.subText,
                fontSize = 12.sp
            )
        }
        order.items.forEach { item ->
            ShopTradeItemRow(item, thumbSize = 52)
        }
    }
}

@Composable
private fun ShopSubOrderActions(
    orders: List<ShopSubOrder>,
    onConfirmSub: (ShopSubOrder) -> Unit,
    onAfterSale: (ShopSubOrder) -> Unit
) {
    // Only sub-orders that can be confirmed or refunded get buttons. Each one gets its own
    // buttons, so an order split across several merchants can show several "确认收货" buttons, each
    // acting on its own sub-order.
    val actionable = orders.filter { it.canConfirm || it.canAfterSale }
    // With nothing actionable, the whole FlowRow and its 8.dp top padding are skipped rather than
    // leaving a gap.
    if (actionable.isEmpty()) return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Within each sub-order the refund button comes before the primary confirm button, so with
        // End alignment the primary action sits rightmost.
        actionable.forEach { order ->
            if (order.canAfterSale) {
                ShopTradeButton("申请退款", onClick = { onAfterSale(order) })
            }
            if (order.canConfirm) {
                ShopTradeButton("确认收货", onClick = { onConfirmSub(order) }, primary = true)
            }
        }
    }
}

@Composable
private fun ShopOrderLevelActions(
    order: ShopOrder,
    onPay: () -> Unit,
    onCancel: () -> Unit
) {
    // Same rule at order level: when the order can neither be paid nor cancelled, no row and no
    // extra padding are drawn.
    if (!order.canPay && !order.canCancel) return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Cancel is emitted before pay so the primary pay button ends up on the right.
        if (order.canCancel) {
            ShopTradeButton("取消订单", onClick = onCancel)
        }
        if (order.canPay) {
            ShopTradeButton("去支付", onClick = onPay, primary = true)
        }
    }
}
