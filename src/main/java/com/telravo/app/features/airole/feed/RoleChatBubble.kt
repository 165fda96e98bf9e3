/*
 * Renders one chat message as a bubble whose side, shape, fill and body depend on the message's
 * sender, id, content type and content. RoleChatBubble derives three flags from the message and
 * then passes the body to one of three renderers: ChatImage for a thumbnail, TypingDots for the
 * dots animation, or plain text. bubbleShape and the two brushes keep AI and user bubbles
 * mirrored. RoleAvatar draws the optional AI portrait in front of the bubble. Image taps reach the
 * caller only when onImageClick is passed, and the URL is handed back unchanged.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleChatMessage

/** 气泡最大宽度。 */
private val BUBBLE_MAX_WIDTH = 240.dp
/** AI 气泡：半透明白色。 */
private val AI_BUBBLE_BRUSH = Brush.horizontalGradient(
    colors = listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.16f)),
)

/** 紫色气泡：用户来源。 */
private val USER_BUBBLE_BRUSH = Brush.horizontalGradient(
    colors = listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)),
)

/**
 * 单条聊天消息气泡：AI 消息左对齐并带头像，用户消息右对齐；图片消息显示缩略图，
 * AI 占位消息（id=0 且内容为空）显示输入中动画，发送中的用户消息下方显示“发送中”。
 */
@Composable
fun RoleChatBubble(
    message: AiRoleChatMessage,
    /**
     * AI 头像 URL；为空白时不显示头像。
     */
    roleAvatar: String,
    onImageClick: ((url: String) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
) {
    val fromAi = message.isFromAi
    // An id of 0 marks a message that is not yet confirmed; every other id counts as settled.
    val isPeding = message.id == 0L  // 乐观 UI 占位
    // All three conditions must hold, so a pending user message with empty content is not typing,
    // and neither is a pending AI message that already has text.
    val isTyping = isPeding && fromAi && message.content.isEmpty()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = if (fromAi) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // A blank avatar URL drops both the avatar and its 8dp gap, so the AI bubble starts right
        // at the 14dp row padding.
        if (fromAi && roleAvatar.isNotBlank()) {
            RoleAvatar(roleAvatar)
            Spacer(Modifier.width(8.dp))
        }
        // 把气泡本体 + 发送中的转圈指示器放一个竖向容器中。
        Column(
            horizontalAlignment = if (fromAi) Alignment.Start else Alignment.End,
        ) {
            // widthIn caps only the maximum, so short messages shrink to fit their content while
            // long text wraps at 240dp. clip comes before background so the fill follows the
            // rounded corners.
            Box(
                modifier = Modifier
                    .widthIn(max = BUBBLE_MAX_WIDTH)
                    .clip(bubbleShape(fromAi))
                    .background(if (fromAi) AI_BUBBLE_BRUSH else USER_BUBBLE_BRUSH),
            ) {
                // Branch order matters: an image message wins even while pending, and the dots
                // replace text only when there is no image. A contentType of 2 with a blank
                // imageUrl falls through to the later branches.
                when {
                    // 图片消息
                    message.contentType == 2 && message.imageUrl.isNotBlank() ->
                        ChatImage(url = message.imageUrl, onClick = onImageClick)
                    isTyping -> TypingDots()
                    else -> Text(
                        text = message.content,
                        color = Color.White.copy(alpha = if (isPeding) 0.7f else 0.97f),
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        maxLines = maxLines,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    )
                }
            }
            // Only pending user messages get this status row; a pending AI message shows dots or
            // dimmed text instead.
            if (isPeding && !fromAi) {
                Spacer(Modifier.height(3.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(9.dp),
                        strokeWidth = 1.5.dp,
                        color = Color.White.copy(alpha = 0.55f),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "发送中",
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 10.sp,
                    )
                }
            }
        }
        // User bubbles get an extra 8dp at the end, so they sit 22dp from the edge rather than
        // 14dp.
        if (!fromAi) Spacer(Modifier.width(8.dp))
    }
}

/** 气泡形状：AI 侧左上角、用户侧右上角为小圆角。 */
private fun bubbleShape(fromAi: Boolean): RoundedCornerShape = if (fromAi) {
    // The 4dp corner is the one nearest the sender: top-start for AI and top-end for the user,
    // with every other corner at 14dp.
    RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomStart = 14.dp, bottomEnd = 14.dp)
} else {
    RoundedCornerShape(topStart = 14.dp, topEnd = 4.dp, bottomStart = 14.dp, bottomEnd = 14.dp)
}

@Composable
private fun TypingDots() {
    // One infinite transition drives all three dots, so they share a clock and differ only by
    // their start offset.
    val transition = rememberInfiniteTransition(label = "typingDots")
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dot fades from 0.25 to 0.95 over 450ms and back, a 900ms cycle. Offsets of 0, 150
        // and 300ms put the first peaks at 450, 600 and 750ms, which gives a left-to-right wave.
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 0.95f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 450),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 150),
                ),
                label = "typingDot$index",
            )
            // A 999dp corner radius is larger than half of 6dp, so each dot is clipped to a
            // circle.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = alpha)),
            )
        }
    }
}

/** 图片消息：固定宽 190dp，高度按宽度缩放。 */
@Composable
private fun ChatImage(url: String, onClick: ((String) -> Unit)?) {
    // A remembered interaction source with a null indication makes the image tappable without a
    // ripple. When onClick is null, no clickable modifier is attached.
    val clickable = if (onClick != null) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onClick(url) },
        )
    } else Modifier
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .width(190.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(clickable),
        contentScale = ContentScale.FillWidth,
    )
}

/** AI 头像 — 28dp 圆形。 */
@Composable
private fun RoleAvatar(url: String) {
    // Returns without emitting any layout for a blank URL, even if a caller skips its own check.
    if (url.isBlank()) return
    // Crop fills the 28dp square before the circular clip, and the faint white background shows
    // through until the image loads, or if loading fails.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.1f)),
        contentScale = ContentScale.Crop,
    )
}
