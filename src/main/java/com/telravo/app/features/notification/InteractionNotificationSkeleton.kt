/*
 * Draws a fixed placeholder list for the interaction-notification view: six rows, each a circular
 * avatar spot beside three stacked bars of differing widths. One infinite transition produces a
 * single alpha value that every shape receives in its modifier chain, so all rows change in the
 * same phase. SkeletonBar builds each bar from a per-row width fraction, and all shapes share the
 * file-level fill color.
 */
package com.telravo.app.features.notification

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

/**
 * Avatar diameter; the rows centre the three-bar column vertically against this height.
 */
private val NOTIFICATION_SKELETON_AVATAR_SIZE = 44.dp
private val NOTIFICATION_SKELETON_COLOR = Color(0xFFF1F5F9)

@Composable
fun InteractionNotificationSkeleton(
    modifier: Modifier = Modifier
) {
    // The transition runs for as long as this composable stays in composition; the label only
    // names it for Compose tooling.
    val infiniteTransition = rememberInfiniteTransition(label = "interactionNotificationSkeleton")
    // With Reverse repeat, each 900 ms tween runs forward and then back, so alpha goes from 0.45
    // to 0.85 and back to 0.45 in 1800 ms, over and over.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "interactionNotificationSkeletonAlpha"
    )
    // The widths are fixed rather than random, so every recomposition rebuilds this unremembered
    // list with the same layout.
    val rows = listOf(
        SkeletonRow(nameFraction = 0.26f, descFraction = 0.64f, timeFraction = 0.14f),
        SkeletonRow(nameFraction = 0.34f, descFraction = 0.46f, timeFraction = 0.18f),
        SkeletonRow(nameFraction = 0.22f, descFraction = 0.72f, timeFraction = 0.12f),
        SkeletonRow(nameFraction = 0.30f, descFraction = 0.52f, timeFraction = 0.16f),
        SkeletonRow(nameFraction = 0.25f, descFraction = 0.60f, timeFraction = 0.13f),
        SkeletonRow(nameFraction = 0.32f, descFraction = 0.44f, timeFraction = 0.17f)
    )

    Column(
        modifier = modifier.fillMaxSize()
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(
                    modifier = Modifier
                        .size(NOTIFICATION_SKELETON_AVATAR_SIZE)
                        .clip(CircleShape)
                        .background(NOTIFICATION_SKELETON_COLOR)
                        .alpha(alpha)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives this column all the width left after the 20 dp side padding,
                // the 44 dp avatar and the 12 dp gap, and the bar fractions are taken of that
                // width.
                Column(modifier = Modifier.weight(1f)) {
                    SkeletonBar(fraction = row.nameFraction, height = 13.dp, alpha = alpha)
                    Spacer(modifier = Modifier.height(7.dp))
                    SkeletonBar(fraction = row.descFraction, height = 11.dp, alpha = alpha)
                    Spacer(modifier = Modifier.height(7.dp))
                    SkeletonBar(fraction = row.timeFraction, height = 9.dp, alpha = alpha)
                }
            }
        }
    }
}

@Composable
private fun SkeletonBar(
    fraction: Float,
    height: Dp,
    alpha: Float
) {
    // fillMaxWidth(fraction) scales the parent's maximum width, so a 300 dp text column and a
    // fraction of 0.26 give a 78 dp bar; the clip comes before the background so the fill takes
    // the 4 dp rounded shape.
    Spacer(
        modifier = Modifier
            .fillMaxWidth(fraction = fraction)
            .height(height)
            .clip(RoundedCornerShape(4.dp))
            .background(NOTIFICATION_SKELETON_COLOR)
            .alpha(alpha)
    )
}
