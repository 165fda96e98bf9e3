package com.telravo.app.features.airole.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import com.telravo.app.features.aivoice.components.PrimaryActionButton

@Composable
private fun BottomAction(
    canTalk: Boolean,
    isMine: Boolean,
    publishStatus: Int,
    busy: Boolean,
    onPublish: () -> Unit,
) {
    // Nothing is drawn while chatting is possible; this bar only appears when chat is unavailable
    // to the viewer.
    if (canTalk) return
    // Status 1 = restricted, 3 = under review
    if (isMine && publishStatus != 1 && publishStatus != 3) {
        // 自己的角色：一键发布
        PrimaryActionButton(
            if (busy) "处理中…" else "发布，让更多人刷到",
            { if (!busy) onPublish() },
        )
    } else {
        // The ownership check comes first, so a role that is not the viewer's always shows the
        // generic unavailable text, whatever its status.
        val text = when {
            !isMine -> "该角色暂时无法聊天"
            publishStatus == 3 -> "审核中，通过后其他人才能看到并开聊"
            publishStatus == 1 -> "该角色已被限制，暂时无法聊天"
            else -> "已下架，重新上架后才能开始聊天"
        }
        // This is a non-clickable, dimmed pill. A 26dp corner radius is half of the 52dp height,
        // which gives fully rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(Color.White.copy(alpha = .07f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = Color.White.copy(alpha = .45f), fontSize = 14.sp)
        }
    }
}

@Composable
private fun MetaRow(voiceName: String) {
    // A blank voice name hides the whole row rather than showing an empty chip.
    if (voiceName.isBlank()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MetaChip("音色 · $voiceName")
    }
}

@Composable
private fun MetaChip(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = .08f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(text, color = Color.White.copy(alpha = .65f), fontSize = 11.sp)
    }
}

@Composable
private fun DetailSection(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = .06f))
            .padding(14.dp),
    ) {
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFB388FF))
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            color = Color.White.copy(alpha = .86f),
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
