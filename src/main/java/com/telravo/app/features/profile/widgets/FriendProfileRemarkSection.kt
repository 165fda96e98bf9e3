/*
 * Draws a single tappable row on a friend's profile that shows the remark and opens editing
 * through onEditRemark. A blank remark is replaced by a grey prompt. A set remark is shown in dark
 * text and truncated to one line with an ellipsis.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 好友资料页的备注行：显示备注（空时提示设置），点击进入编辑。 */
@Composable
fun FriendProfileRemarkSection(
    remark: String,
    onEditRemark: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole row is the tap target, not just the text or the chevron.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onEditRemark)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("备注", color = Color(0xFF6B7280), fontSize = 14.sp)
        // weight(1f) lets the remark take the space between the label and the chevron. A long
        // remark is truncated rather than pushing the arrow off the row.
        Text(
            text = remark.ifBlank { "设置备注" },
            color = if (remark.isBlank()) Color(0xFF9CA3AF) else Color(0xFF1F2937),
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(start = 16.dp)
        )
        // The chevron is only a visual cue; the tap is handled by the row.
        Text("›", color = Color(0xFFC0C4CC), fontSize = 18.sp)
    }
}
