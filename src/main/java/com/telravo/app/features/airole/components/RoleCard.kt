/*
 * Renders role cards for a grid of roles, along with the cover-media view they use and an
 * empty-state message. RoleCardItem stacks its children in one Box in draw order: cover, gradient
 * scrim, text column, then an optional publish badge, so each later child paints over the earlier
 * ones. RoleCoverImage shows an image, a muted looping video, or both. When both are given, the
 * image fades out once the video reports its first rendered frame. When both URLs are blank it
 * shows a one-character placeholder instead. PublishBadge composes nothing when aiRolePublishLabel
 * returns an empty label for the status.
 */
package com.telravo.app.features.airole.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.aiRolePublishLabel
import com.telravo.app.features.chat.preview.VideoPlayerView
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Eye

val ROLE_GRID_PAGE_PADDING = 16.dp
val ROLE_GRID_GAP = 8.dp
/**
 * ROLE_CARD_RADIUS is the corner radius RoleCardItem clips each card to; the two values above are
 * spacing constants for grids that lay these cards out.
 */
val ROLE_CARD_RADIUS = 12.dp

@Composable
fun RoleCardItem(
    role: AiRoleCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showPublishBadge: Boolean = false,
    showUseCount: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // The source is remembered so one instance survives recomposition; passing indication = null
    // below means a press draws no ripple.
    val interaction = remember { MutableInteractionSource() }
    // aspectRatio(2f / 3f) lets the width decide the height, so a 150dp-wide card is 225dp tall.
    // Clipping before background keeps the dark fill inside the rounded corners. When onLongClick
    // is null, combinedClickable handles taps only.
    Box(
        modifier = modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(ROLE_CARD_RADIUS))
            .background(Color(0xFF1E1338))
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
    ) {
        // No videoUrl is passed here, so a card shows either its cover image or the initial
        // placeholder, never a video.
        RoleCoverImage(
            url = role.coverOrAvatar,
            name = role.name,
            modifier = Modifier.fillMaxSize(),
        )

        // The scrim stays transparent over the top 35% of the card, then darkens to 78% black at
        // the bottom, so the white text stays readable over any cover.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.35f to Color.Transparent,
                            1.0f to Color.Black.copy(alpha = 0.78f),
                        ),
                    ),
                ),
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name falls back to a fixed placeholder and is cut to one ellipsized line.
            Text(
                text = role.name.ifBlank { "未命名角色" },
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // Setting minLines and maxLines both to 2 reserves two lines even for short or
            // fallback taglines, so cards in the same row keep equal text blocks.
            Text(
                text = role.tagline.ifBlank { "这个角色还没有写介绍" },
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 10.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The use-count row is composed only on request; the count is printed as-is, with no
            // grouping or abbreviation.
            if (showUseCount) {
                Spacer(Modifier.height(5.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        Iconsax.Outline.Eye,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = Color.White.copy(alpha = 0.7f),
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = "${role.useCount}",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        // The badge is composed last, so it sits above the cover and scrim in the top-left corner.
        if (showPublishBadge) {
            PublishBadge(
                status = role.publishStatus,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
        }
    }
}

@Composable
fun RoleCoverImage(
    url: String,
    name: String,
    modifier: Modifier = Modifier,
    videoUrl: String = "",
) {
    // The purple gradient shows through while the image loads and behind the initial when there is
    // no media. The 14dp clip applies inside whatever clip the caller adds.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF4B3A7A), Color(0xFF2C1B4D)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 视频首帧就绪后淡出封面图
        // 视频 URL 变化时重置为 false，保证封面每次都能即时显示
        val firstReady = remember(videoUrl) { mutableStateOf(false) }
        // The alpha moves from 1 to 0 over 200 ms once firstReady turns true, and only the cover
        // image uses it.
        val alpha by animateFloatAsState(
            targetValue = if (firstReady.value) 0f else 1f,
            animationSpec = tween(200),
            label = "roleCoverVideoAlpha",
        )

        // The image is composed before the video, so the video draws over it once both are
        // present.
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize().alpha(alpha),
                contentScale = ContentScale.Crop,
            )
        }
        // The video plays muted and looping without controls; its first-frame callback flips
        // firstReady, which starts the image fade.
        if (videoUrl.isNotBlank()) {
            VideoPlayerView(
                source = videoUrl,
                modifier = Modifier.fillMaxSize(),
                autoPlay = true,
                showController = false,
                loop = true,
                muted = true,
                fillBounds = true,
                onFirstFrameRendered = { firstReady.value = true },
            )
        }
        // The placeholder appears only when both URLs are blank. It shows the first character of
        // the name, so "Luna" gives "L", or "?" for a blank name.
        if (url.isBlank() && videoUrl.isBlank()) {
            val initial = name.ifBlank { "?" }.take(1)
            Text(
                text = initial,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun RoleEmptyWorks(
    title: String = "暂无作品",
    subtitle: String = "快去发布你的第一个作品吧",
    modifier: Modifier = Modifier,
) {
    // This block fills the width, adds 40dp above and below, and centres both lines; the subtitle
    // is also centre-aligned when it wraps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color(0xFF4B5563),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = subtitle,
            color = Color(0xFF9CA3AF),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PublishBadge(status: Int, modifier: Modifier = Modifier) {
    // An empty label means the status has nothing to display, so the function returns before
    // composing any badge.
    val label = aiRolePublishLabel(status)
    if (label.isEmpty()) return
    // Statuses 1, 2 and 3 each get a fixed solid colour; any other status with a non-empty label
    // gets translucent black.
    val bg = when (status) {
        1 -> Color(0xFF22A06B)
        2 -> Color(0xFFE53935)
        3 -> Color(0xFFF59E0B)
        else -> Color.Black.copy(alpha = 0.45f)
    }
    // A 999dp corner radius is larger than half of any badge height, so the shape is always a
    // pill.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(label, color = Color.White, fontSize = 10.sp)
    }
}
