/*
 * Draws a placeholder chat history that pulses while no real messages are shown. One infinite
 * transition drives a shared alpha, and every avatar and bubble shape reads it, so they all fade
 * together. A fixed list of five rows alternates sides, and a reversed, non-scrolling LazyColumn
 * stacks them from the bottom up.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One fill color is shared by the avatar squares and the bubble bars; the pulsing comes from
 * alpha, not from a change of color.
 */
private val CHAT_SKELETON_COLOR = Color(0xFFDCDCE1)

@Composable
fun ChatHistorySkeleton(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "chatHistorySkeleton")
    // Alpha goes from 0.45 to 0.85 in 900 ms and then back, so one full pulse lasts 1.8 s.
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "chatHistorySkeletonAlpha",
    )
    // Each row's isSelf flag picks its side, and widthFraction sets the bubble's share of the
    // width available to it.
    val rows = listOf(
        SkeletonRow(isSelf = false, widthFraction = 0.52f),
        SkeletonRow(isSelf = true, widthFraction = 0.38f),
        SkeletonRow(isSelf = false, widthFraction = 0.64f),
        SkeletonRow(isSelf = true, widthFraction = 0.30f),
        SkeletonRow(isSelf = false, widthFraction = 0.45f),
    )

    // With reverseLayout, index 0 is drawn at the bottom, and scrolling is disabled so the
    // placeholder stays in place.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
        reverseLayout = true,
        userScrollEnabled = false,
    ) {
        items(rows.size) { index ->
            val row = rows[index]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = if (row.isSelf) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Only rows that are not the user's own get a 34 dp avatar block and an 8 dp gap;
                // the user's own rows sit at the end with no avatar.
                if (!row.isSelf) {
                    Spacer(
                        modifier = Modifier
                            .size(34.dp)
                            .alpha(alpha)
                            .clip(RoundedCornerShape(6.dp))
                            .background(CHAT_SKELETON_COLOR),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // For example, index 2 gives 2 % 3 == 2, so that bubble is 62 dp tall, while
                // indexes 0, 1, 3 and 4 are 38 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(row.widthFraction)
                        .height(if (index % 3 == 2) 62.dp else 38.dp)
                        .alpha(alpha)
                        .clip(RoundedCornerShape(8.dp))
                        .background(CHAT_SKELETON_COLOR),
                )
            }
        }
    }
}
