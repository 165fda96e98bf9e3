/*
 * Draws a horizontal row of four round icon buttons for a feed item: like, comment, chat history
 * and share. The caller owns all state and passes in the liked flag, the counts, the
 * history-expanded flag and one click callback per button. The private ActionButton draws each
 * button and shows a count next to it only when the count is positive.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.util.formatCount

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.heart
import io.github.rabehx.iconsax.outline.messageCircle
import io.github.rabehx.iconsax.outline.messages1
import io.github.rabehx.iconsax.outline.send2

/**
 * IDLE_TINT is the default; LIKED_TINT is used only for the heart, and ACTIVE_TINT only for the
 * history button.
 */
private val IDLE_TINT = Color.White.copy(alpha = 0.95f)
private val LIKED_TINT = Color(0xFFFF4D6A)
private val ACTIVE_TINT = Color(0xFFB388FF)

/**
 * 动作栏：点赞 / 评论 计数 + 聊天记录（展开态高亮）+ 分享。
 * 用 Outline 线性图标。
 */
@Composable
fun RoleFeedActionBar(
    isLiked: Boolean,
    likeCount: Int,
    commentCount: Int,
    historyExpanded: Boolean,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onToggleHistory: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heart's tint follows isLiked, and its count label takes the same colour.
        ActionButton(Iconsax.Outline.heart, "点赞", likeCount, onLike, if (isLiked) LIKED_TINT else IDLE_TINT)
        ActionButton(Iconsax.Outline.messageCircle, "评论", commentCount, onComment)
        // Count 0 means this button never shows a number; its label switches when expanded, so the
        // accessibility description changes too.
        ActionButton(
            icon = Iconsax.Outline.messages1,
            label = if (historyExpanded) "收起聊天记录" else "聊天记录",
            count = 0,
            onClick = onToggleHistory,
            tint = if (historyExpanded) ACTIVE_TINT else IDLE_TINT,
        )
        // Share passes count 0 and no tint, so it always shows only the idle icon.
        ActionButton(Iconsax.Outline.send2, "分享", 0, onShare)
    }
}

@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    count: Int,
    onClick: () -> Unit,
    tint: Color = IDLE_TINT,
) {
    // Clipping before clickable gives the whole icon-plus-count row a circular hit area;
    // indication null draws no press feedback.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32dp translucent dark circle sits behind the 17dp icon.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.32f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(17.dp),
                tint = tint,
            )
        }
        // A count of 0 or below drops both the spacer and the text, leaving only the icon.
        if (count > 0) {
            Spacer(Modifier.width(3.dp))
            Text(
                text = formatCount(count),
                color = tint.copy(alpha = 0.8f),
                fontSize = 11.sp,
            )
        }
    }
}
