/*
 * Fills the shared ChatShareCard from a shop order share, and draws nothing when
 * shopOrderShareInfo is null.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telravo.app.features.chat.MessageItemUI

/** 店铺订单分享卡片（215）：首件商品封面 + 标题，金额与件数，订单状态。 */
@Composable
fun ShopOrderShareMessageItem(item: MessageItemUI) {
    val info = item.shopOrderShareInfo ?: return
    // amountCents / 100 with two decimals, so 2599 becomes 25.99.
    val yuan = "%.2f".format(info.amountCents / 100.0)
    // trim drops the trailing space left by an empty statusText, giving for example "¥25.99 · 共 2
    // 件".
    ChatShareCard(
        title = info.goodsTitle.ifBlank { "订单 ${info.orderNo}" },
        subtitle = "¥$yuan · 共 ${info.itemCount} 件 ${info.statusText}".trim(),
        imageUrl = info.goodsCover,
        tag = "订单 ${info.orderNo}",
        accent = Color(0xFFF43F5E),
    )
}
