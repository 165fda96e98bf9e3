/*
 * Draws a transfer card, or nothing when transferInfo is null. The status code sets both the label
 * and the background. The label's wording depends on whether the current user sent the message.
 * The label shows in the footer and also replaces a blank remark in the main block.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.telravo.app.features.chat.MessageItemUI

/** 转账卡片（206）：橙色底，金额与备注；已收款 / 已过期时变淡。 */
@Composable
fun TransferMessageItem(item: MessageItemUI) {
    val info = item.transferInfo ?: return
    // Only 1 and 2 are named cases. Every other value, including 0, reads as still waiting: the
    // sender sees 待对方收款 and the receiver sees 请收款.
    val statusText = when (info.status) {
        1 -> if (item.isSelf) "已被接收" else "已收款"
        2 -> "已过期"
        else -> if (item.isSelf) "待对方收款" else "请收款"
    }
    // Only a status of exactly 0 gets the strong background. Every other status, including values
    // not handled above, is drawn with the paler one.
    val bg = if (info.status == 0) Color(0xFFF59E0B) else Color(0xFFF7C77E)
    Column(Modifier.width(220.dp).clip(RoundedCornerShape(12.dp)).background(bg)) {
        Column(Modifier.padding(14.dp)) {
            // Same conversion as the other money cards: 50000 shows as ¥500.00.
            Text("¥%.2f".format(info.amount / 100.0), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            Spacer(Modifier.height(4.dp))
            // A blank remark shows the status label here, so the same label can then appear in
            // both the main block and the footer.
            Text(info.remark.ifBlank { statusText }, fontSize = 13.sp, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 6.dp)) {
            Text("转账 · $statusText", fontSize = 11.sp, color = Color(0xFF9CA3AF))
        }
    }
}
