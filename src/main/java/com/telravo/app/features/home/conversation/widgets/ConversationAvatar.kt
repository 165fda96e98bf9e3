/*
 * Draws the circular avatar for a conversation list row. When the URL is not blank it loads the
 * remote image with Coil; otherwise it shows a tinted circle with the first character of the name.
 * Group rows get indigo tones for this fallback and one-to-one rows get grey tones. A 2dp ring is
 * purple only when the row is a group and its owner is VIP, and transparent in every other case.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * 会话列表项 - 头像组件
 */
@Composable
fun ConversationAvatar(
    faceURL: String,
    showName: String,
    isGroup: Boolean,
    ownerIsVip: Boolean = false,
) {
    /* 群主是会员时为紫色边框，否则透明 */
    val borderColor = if (isGroup && ownerIsVip) OwnerVipPurple else Color.Transparent

    /* 容器：48dp */
    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        /* 头像：58dp */
        if (faceURL.isNotBlank()) {
            // A blank or whitespace-only URL never reaches Coil and takes the fallback branch
            // instead. Crop fills the circle without letterboxing, and the clip comes before the
            // border so the ring follows the circular edge.
            AsyncImage(
                model = faceURL,
                contentDescription = "${showName}头像",
                modifier =
                    Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .border(2.dp, borderColor, CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            /* 默认头像：浅紫/浅灰色背景 + 名称首字 */
            Box(
                modifier =
                    Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .border(2.dp, borderColor, CircleShape)
                        .background(if (isGroup) Color(0xFFE0E7FF) else Color(0xFFF1F5F9)),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name falls back to "?". A name such as "Alice" shows "A".
                val defaultText = showName.firstOrNull()?.toString() ?: "?"
                // The text colour follows the same group or one-to-one split as the background, so
                // the two shades always match.
                Text(
                    text = defaultText,
                    color = if (isGroup) Color(0xFF6366F1) else Color(0xFF64748B),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** 群主 VIP 头像边框紫色 */
private val OwnerVipPurple = Color(0xFFA855F7)
