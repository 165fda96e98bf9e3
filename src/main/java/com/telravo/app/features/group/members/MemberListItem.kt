package com.telravo.app.features.group.members

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** 成员长按操作表中的一项 */
data class BottomActionEntry(
    val label: String,
    val color: Color,
    val icon: ImageVector,
    val onClick: () -> Unit,
)

/** 成员列表行：头像、昵称、角色标签与「发消息」入口；onLongClick 为 null 时不响应长按 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MemberListItem(
    memberName: String,
    memberId: String,
    memberRole: String?,
    memberAvatarUrl: String,
    canShowMessageEntry: Boolean,
    onClick: () -> Unit,
    onSendMessage: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(memberAvatarUrl, memberName, Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFF3F4F6)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Text(memberName.ifBlank { memberId }, Modifier.weight(1f, fill = false), color = TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (memberRole != null) {
            Spacer(Modifier.width(6.dp))
            Text(
                memberRole,
                Modifier.clip(RoundedCornerShape(4.dp)).background(AccentPurple.copy(alpha = 0.1f)).padding(horizontal = 5.dp, vertical = 1.dp),
                color = AccentPurple, fontSize = 10.sp, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.weight(1f))
        if (canShowMessageEntry) {
            Text(
                "发消息",
                Modifier.clip(RoundedCornerShape(12.dp)).background(AccentBlue.copy(alpha = 0.1f)).clickable(onClick = onSendMessage).padding(horizontal = 10.dp, vertical = 4.dp),
                color = AccentBlue, fontSize = 12.sp,
            )
        }
    }
}
