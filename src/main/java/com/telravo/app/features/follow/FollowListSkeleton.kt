/*
 * Draws a pulsing placeholder list for the follow screen while data loads. It draws six rows, each
 * with a round avatar and three bars of varying width. One infinite transition produces a single
 * alpha value that every shape in every row reads, so all shapes fade in and out together. Row
 * widths come from a fixed list of SkeletonRow fractions, and SkeletonBar draws each bar at its
 * fraction of the text column's width.
 */
package com.telravo.app.features.follow

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val FOLLOW_SKELETON_AVATAR_SIZE = 48.dp

/**
 * The color is opaque; the fading comes from the alpha modifier applied to each shape, not from
 * this value.
 */
private val FOLLOW_SKELETON_COLOR = Color(0xFFEEEEEE)

@Composable
fun FollowListSkeleton(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "followListSkeleton")
    // Alpha goes from 0.45 to 0.85 over 900 ms and then back in reverse, so one full pulse back to
    // the start takes 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "followListSkeletonAlpha",
    )
    // The uneven fractions make the placeholder rows look like names and intros of different
    // lengths, and the number of entries sets the number of rows drawn.
    val rows = listOf(
        SkeletonRow(nameFraction = 0.28f, introFraction = 0.52f),
        SkeletonRow(nameFraction = 0.38f, introFraction = 0.34f),
        SkeletonRow(nameFraction = 0.24f, introFraction = 0.60f),
        SkeletonRow(nameFraction = 0.32f, introFraction = 0.44f),
        SkeletonRow(nameFraction = 0.27f, introFraction = 0.50f),
        SkeletonRow(nameFraction = 0.35f, introFraction = 0.30f),
    )
    Column(modifier = modifier.fillMaxSize()) {
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before the background so the fill is round, and alpha comes
                // before the background so the fill is faded.
                Spacer(
                    modifier = Modifier
                        .size(FOLLOW_SKELETON_AVATAR_SIZE)
                        .clip(CircleShape)
                        .alpha(alpha)
                        .background(FOLLOW_SKELETON_COLOR),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // With weight 1 the column takes what is left of the row after the 48 dp avatar
                // and the 12 dp gap, so the bar fractions are measured against that remaining
                // width and not against the screen.
                Column(modifier = Modifier.weight(1f)) {
                    SkeletonBar(fraction = row.nameFraction, height = 15.dp, alpha = alpha)
                    Spacer(modifier = Modifier.height(7.dp))
                    SkeletonBar(fraction = row.introFraction, height = 11.dp, alpha = alpha)
                    Spacer(modifier = Modifier.height(7.dp))
                    // The third bar has the same width in every row, unlike the name and intro
                    // bars.
                    SkeletonBar(fraction = 0.16f, height = 9.dp, alpha = alpha)
                }
            }
        }
    }
}

@Composable
private fun SkeletonBar(
    fraction: Float,
    height: Dp,
    alpha: Float,
) {
    // The bar width is the given fraction of the parent's width; for example 0.28 in a 300 dp
    // column gives an 84 dp bar, with corners rounded by 4 dp.
    Spacer(
        modifier = Modifier
            .fillMaxWidth(fraction)
            .height(height)
            .clip(RoundedCornerShape(4.dp))
            .alpha(alpha)
            .background(FOLLOW_SKELETON_COLOR),
    )
}
