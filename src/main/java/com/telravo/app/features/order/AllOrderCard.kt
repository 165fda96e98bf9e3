/*
 * Renders one entry of the combined order list as a tappable card. Shop and GroupBuy entries are
 * reduced to the same source label, order number, status text and amount in cents. These are laid
 * out in two rows, with a contact link added only when the caller passes onContact.
 */
package com.telravo.app.features.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 全部订单里的一张订单卡：来源、单号、状态、金额、时间；团购单可联系商家。 */
@Composable
internal fun AllOrderCard(entry: AllOrderEntry, onClick: () -> Unit, onContact: (() -> Unit)?) {
    // Any entry that is not Shop is labelled as group buy; the when expressions below cover
    // exactly the Shop and GroupBuy cases.
    val source = if (entry is AllOrderEntry.Shop) "商城" else "团购"
    val orderNo = when (entry) {
        is AllOrderEntry.Shop -> entry.order.orderNo
        is AllOrderEntry.GroupBuy -> entry.order.orderNo
    }
    val status = when (entry) {
        is AllOrderEntry.Shop -> entry.order.statusText
        is AllOrderEntry.GroupBuy -> entry.order.statusText
    }
    // Shop orders show amountCents, while group-buy orders show payAmountCents.
    val cents = when (entry) {
        is AllOrderEntry.Shop -> entry.order.amountCents
        is AllOrderEntry.GroupBuy -> entry.order.payAmountCents
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$source · $orderNo", color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 1)
            Text(status, color = Color(0xFFE92817), fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keeps the first 16 characters, which for an ISO-style timestamp are the date plus
            // hours and minutes, and swaps the T separator for a space. Shorter strings are shown
            // whole.
            Text(entry.createTime.take(16).replace('T', ' '), color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // Cents are divided as a Double and shown with two decimals, e.g. 1999 becomes ¥19.99.
            Text("¥%.2f".format(cents / 100.0), color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        if (onContact != null) {
            Spacer(Modifier.height(8.dp))
            // The contact link has its own click handler, so a tap on it calls onContact instead
            // of the card's onClick.
            Text("联系商家", color = Color(0xFF4169E1), fontSize = 13.sp, modifier = Modifier.clickable(onClick = onContact))
        }
    }
}
