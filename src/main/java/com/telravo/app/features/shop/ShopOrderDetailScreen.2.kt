package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopOrderItem
import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

/** 订单状态卡：状态文字 + 待支付倒计时（过期回调 onExpire）+ 取消原因 */
@Composable
fun ShopOrderStatusCard(
    order: ShopOrder,
    onExpire: () -> Unit,
) {
    ShopTradeCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = shopOrderStatusText(order.statusText, order.subOrders),
                color = if (order.isPending) ShopColors.accent else ShopColors.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The split-merchant hint appears only when the order spans two or more merchants.
            if (order.merchantCount > 1) {
                Text(
                    text = "已拆给 ${order.merchantCount} 个商家",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                )
            }
        }
        // The countdown shows only when the order is pending and has an expiry time. onExpire is
        // passed through unchanged, so the caller decides what happens at zero.
        if (order.isPending && order.expireAt != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopTradeCountdown(
                    expireAtRaw = order.expireAt,
                    onExpire = onExpire,
                    showPrefix = true,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "后订单自动关闭",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                )
            }
        }
        if (order.status == "cancelled") {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "取消原因：${order.cancelReason.takeIf { !it.isNullOrBlank() } ?: "未填写"}",
                color = ShopColors.hintText,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * 子订单卡（按商家拆分）：
 * 店铺头 + 状态 + 商品行 + 物流/收货信息 + 按 [ShopSubOrder] 状态显示的按钮集。
 */
@Composable
fun ShopOrderSubCard(
    sub: ShopSubOrder,
    onConfirm: () -> Unit,
    onAfterSale: () -> Unit,
    onLogistics: () -> Unit,
    onComment: (ShopOrderItem) -> Unit,
    onContactMerchant: () -> Unit,
    onCancelOverdue: () -> Unit,
) {
    ShopTradeCard {
        // 店铺头
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) with one ellipsized line keeps a long shop name from pushing the status
            // text off the row. A null or blank name shows "店铺".
            Text(
                text = sub.merchantName?.takeIf { it.isNotBlank() } ?: "店铺",
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = shopSubOrderStatusText(sub.statusText, sub.afterSaleStatus),
                color = ShopColors.subText,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        // 发货时限提示
        if (sub.hasShipDeadline) {
            // shipOverdue switches the text, colour and weight together, so the overdue notice
            // stands out in the accent colour.
            Text(
                text = if (sub.shipOverdue) "商家已超时未发货"
                else "商家将在 ${sub.shipDeadlineDays} 天内发货",
                color = if (sub.shipOverdue) ShopColors.accent else ShopColors.subText,
                fontSize = 12.sp,
                fontWeight = if (sub.shipOverdue) FontWeight.Medium else FontWeight.Normal,
            )
            Spacer(Modifier.height(4.dp))
        }

        // 商品行
        sub.items.forEach { item ->
            ShopTradeItemRow(item = item)
            // 商品有卡密时显示卡密区
            if (item.cards.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                ShopCardSecrets(item.cards)
            }
            if (item.canComment) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lambda is keyed on both onComment and item, so a row never reports a
                    // stale item after the list changes.
                    ShopTradeButton(label = "评价", onClick = remember(onComment, item) { { onComment(item) } })
                }
            }
        }

        // 物流摘要
        if (sub.hasExpress) {
            Spacer(Modifier.height(6.dp))
            ShopTradeCardDivider()
            Spacer(Modifier.height(6.dp))
            // A missing company still shows the row with "—", because hasExpress already says a
            // shipment exists.
            ShopTradeInfoLine("物流公司", sub.expressCompany?.takeIf { it.isNotBlank() } ?: "—")
            if (!sub.expressNo.isNullOrBlank()) {
                ShopTradeCopyLine(label = "物流单号", value = sub.expressNo)
            }
            if (!sub.shipTime.isNullOrBlank()) {
                ShopTradeInfoLine(label = "发货时间", value = shopFormatDateTime(sub.shipTime))
            }
        }
        // 收货信息
        if (!sub.receiverName.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            ShopTradeCardDivider()
            Spacer(Modifier.height(6.dp))
            ShopTradeInfoLine(
                "收货人",
                listOf(sub.receiverName, sub.receiverPhone)
                    .filter { it.isNotBlank() }
                    .joinToString("  "),
            )
            if (!sub.receiverRegionText.isNullOrBlank()) {
                ShopTradeInfoLine("收货地址", sub.receiverRegionText)
            }
        }

        // 动作按钮
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Buttons are right-aligned, so the last one added is the rightmost. "确认收货" goes last
            // as the primary action. "联系客服" is always shown.
            ShopTradeButton(label = "联系客服", onClick = onContactMerchant)
            if (sub.canCancelOverdue) {
                ShopTradeButton(label = "商家超时未发货，申请退款", onClick = onCancelOverdue)
            }
            // This uses the same hasExpress condition as the summary block, so the button appears
            // only when express details are shown.
            if (sub.hasExpress) ShopTradeButton(label = "查看物流进度", onClick = onLogistics)
            if (sub.canAfterSale) ShopTradeButton(label = "申请退款", onClick = onAfterSale)
            if (sub.canConfirm) ShopTradeButton(label = "确认收货", onClick = onConfirm, primary = true)
        }
    }
}

/**
 * 卡密区：
 * 标题自带提示语「（请妥善保存）」+ 多张可单独点击复制的卡密行。
 */
@Composable
private fun ShopCardSecrets(cards: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(
            text = "卡密信息（请妥善保存）",
            color = ShopColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        cards.forEach { card ->
            Text(
                text = card,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickableNoRipple(remember(card) { {
                        PlatformClipboard.copy(card)
                        AppToast.show("卡密已复制")
                    } })
                    .padding(vertical = 4.dp),
                color = ShopColors.titleText,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(2.dp))
        Text("点击卡密即可复制", color = ShopColors.hintText, fontSize = 11.sp)
    }
}

/** 卡内分隔线 */
@Composable
private fun ShopTradeCardDivider() {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
}

/** 金额卡：商品合计 / 运费 / 实付。 */
@Composable
fun ShopOrderAmountCard(order: ShopOrder) {
    ShopTradeCard {
        ShopTradeInfoLine("商品合计", "¥" + shopYuan(order.goodsAmountCents))
        ShopTradeInfoLine(
            "运费",
            if (order.freightCents <= 0L) "¥0.00" else "¥" + shopYuan(order.freightCents),
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            Text("实付 ", color = ShopColors.subText, fontSize = 13.sp)
            Text(
                "¥" + shopYuan(order.amountCents),
                color = ShopColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** 订单信息卡：订单号/时间/支付方式/留言。 */
@Composable
fun ShopOrderInfoCard(order: ShopOrder) {
    ShopTradeCard {
        ShopTradeCopyLine(label = "订单号", value = order.orderNo)
        ShopTradeInfoLine("下单时间", shopFormatDateTime(order.createTime))
        val payText = shopPayTypeText(order.payType)
        // An unknown or empty pay type gives a null or blank text, and the row is then omitted.
        if (!payText.isNullOrBlank()) ShopTradeInfoLine("支付方式", payText)
        if (!order.userRemark.isNullOrBlank()) ShopTradeInfoLine("买家留言", order.userRemark)
        if (!order.paidAt.isNullOrBlank()) {
            ShopTradeInfoLine("付款时间", shopFormatDateTime(order.paidAt))
        }
    }
}

/**
 * 详情页底栏：「取消订单」/「去支付」。
 * 支付中时「去支付」点击无效。
 */
@Composable
fun ShopOrderDetailBottomBar(
    canPay: Boolean,
    canCancel: Boolean,
    paying: Boolean,
    onPay: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg),
    ) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canCancel) {
                ShopTradeButton(label = "取消订单", onClick = onCancel)
            }
            if (canPay) {
                ShopTradeButton(
                    label = if (paying) "支付中…" else "去支付",
                    onClick = remember(paying, onPay) { { if (!paying) onPay() } },
                    primary = true,
                )
            }
        }
    }
}
