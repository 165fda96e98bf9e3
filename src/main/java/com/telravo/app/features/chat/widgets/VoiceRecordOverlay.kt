/*
 * Draws the full-screen overlay shown while recording a voice message. VoiceRecordOverlay turns
 * the record state into send or cancel colours, shadow and hint text, then blurs and tints the
 * content behind it through Haze when a HazeState is given, or lays a flat black scrim over it
 * otherwise. On top it centres a glossy orb that holds AudioWaveBars, places a hint capsule below
 * the orb and draws a curved white bump with a microphone at the bottom. The wave bars run on
 * their own infinite animation clock, so the bar motion does not depend on any input.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.blur.BlurVisualEffect
import dev.chrisbanes.haze.blur.HazeColorEffect

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.microphone

@Composable
fun VoiceRecordOverlay(
    modifier: Modifier = Modifier,
    state: VoiceRecordState = VoiceRecordState.RECORDING,
    amplitude: Float = 0f,
    hazeState: HazeState? = null,
) {
    // Dark mode comes from the system setting, not from ChatTheme. It changes the Haze scrim
    // strength and the capsule colours.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()

    // Only CANCEL selects the cancel style. RECORDING and every other VoiceRecordState value
    // render as send.
    val isSend = state != VoiceRecordState.CANCEL
    val gradientColors =
        if (isSend) {
            listOf(
                ChatTheme.VoiceRecord.sendGradientStart,
                ChatTheme.VoiceRecord.sendGradientEnd,
            )
        } else {
            listOf(
                ChatTheme.VoiceRecord.cancelGradientStart,
                ChatTheme.VoiceRecord.cancelGradientEnd,
            )
        }
    val shadowColor =
        if (isSend) {
            ChatTheme.VoiceRecord.sendShadowColor
        } else {
            // The cancel shadow is a fixed red at 40% alpha, not a ChatTheme colour.
            Color.Red.copy(alpha = 0.4f)
        }
    // The hint text follows isSend, so the capsule wording switches together with the orb colours.
    val hint = if (isSend) "松开 发送" else "松开手指 取消发送"

    // The scrim alpha is only used in the Haze branch. The fallback below uses a fixed 0.5 alpha
    // in both themes.
    val scrimAlpha = if (isDark) 0.45f else 0.3f

    val hazeModifier =
        if (hazeState != null) {
            Modifier.hazeEffect(state = hazeState) {
                // Reuses the Haze scope's BlurVisualEffect if it already has one, and creates one
                // otherwise. The effect is assigned back before it is changed, so the radius,
                // noise and tint settings land on the effect that is actually drawn.
                val blur = (this.visualEffect as? BlurVisualEffect) ?: BlurVisualEffect()
                this.visualEffect = blur
                blur.blurRadius = 28.dp
                blur.noiseFactor = 0.12f
                // Replaces any existing colour effects with a single black tint, whose strength
                // depends on dark mode.
                blur.colorEffects =
                    listOf(
                        HazeColorEffect.TintColor(
                            Color.Black.copy(alpha = scrimAlpha),
                            HazeColorEffect.defaultBlendMode,
                        ),
                    )
            }
        } else {
            // Without a HazeState nothing is blurred, and the content underneath only shows
            // through a 50% black layer.
            Modifier.background(Color.Black.copy(alpha = 0.5f))
        }

    // The caller's modifier comes first and the Haze or scrim modifier is chained after
    // fillMaxSize, so the effect covers the whole screen area.
    Box(
        modifier = modifier.fillMaxSize().then(hazeModifier),
    ) {
        // Center Liquid Orb with the hint capsule anchored below it;
        // the bottom bump frames the screen.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 140dp container leaves 10dp on each side of the 120dp orb for the halo. The
            // specular centre at (60dp, 50dp) sits 10dp above the orb's centre, which is (60dp,
            // 60dp).
            Box(
                modifier = Modifier.size(140.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Breathe halo — a soft glow ring around the orb.
                Box(
                    modifier =
                        Modifier
                            .matchParentSize()
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    0.52f to Color.Transparent,
                                    0.70f to Color.White.copy(alpha = 0.14f),
                                    0.88f to Color.White.copy(alpha = 0.05f),
                                    1f to Color.Transparent,
                                ),
                            ),
                )

                // Orb with a drop shadow tinted by the send/cancel colour.
                Box(
                    modifier =
                        Modifier
                            .shadow(
                                elevation = 20.dp,
                                shape = CircleShape,
                                ambientColor = shadowColor,
                                spotColor = shadowColor,
                            ).size(120.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(gradientColors))
                            // Thin translucent glass rim giving the orb a crisp edge.
                            .border(1.2.dp, Color.White.copy(alpha = 0.32f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Upper-lip gloss — a vertical gradient overlay that fades from
                    // white at the top to transparent towards the bottom.
                    Box(
                        modifier =
                            Modifier
                                .matchParentSize()
                                .clip(CircleShape)
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color.White.copy(alpha = 0.38f),
                                        0.45f to Color.White.copy(alpha = 0.08f),
                                        1f to Color.Transparent,
                                    ),
                                ),
                    )

                    // Specular highlight — a bright radial spot slightly above centre.
                    Box(
                        modifier =
                            Modifier
                                .matchParentSize()
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        0f to Color.White.copy(alpha = 0.55f),
                                        0.35f to Color.White.copy(alpha = 0.10f),
                                        0.70f to Color.Transparent,
                                        center = with(LocalDensity.current) { Offset(x = 60.dp.toPx(), y = 50.dp.toPx()) },
                                        radius = with(LocalDensity.current) { 140.dp.toPx() },
                                    ),
                                ),
                    )

                    // White animated audio wave bars over the orb.
                    AudioWaveBars(
                        barColor = Color.White,
                        maxBarHeight = 56.dp,
                        barWidth = 2.5.dp,
                        spacing = 3.dp,
                    )
                }
            }

            // Floating Capsule Hint
            Spacer(Modifier.height(24.dp))
            // The capsule is placed 24dp below the orb container and is centred horizontally by
            // the Column.
            VoiceHintCapsule(hint, isDark)
        }

        // Bottom Bump
        VoiceBottomBump(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(100.dp),
        )
    }
}

/**
 * Draws the rounded hint label. Its background and text colours swap with dark mode, so the text
 * contrasts with the capsule in either theme.
 */
@Composable
private fun VoiceHintCapsule(
    text: String,
    isDark: Boolean,
) {
    // Dark mode uses a nearly opaque black capsule and light mode a nearly opaque white one, so
    // the hint stays readable over the blurred backdrop.
    val capsuleBg =
        if (isDark) {
            Color.Black.copy(alpha = 0.8f)
        } else {
            Color.White.copy(alpha = 0.95f)
        }
    // The text uses the opposite tone to the background: pure white on dark, and black at 87%
    // alpha on light.
    val capsuleText =
        if (isDark) {
            Color.White
        } else {
            Color.Black.copy(alpha = 0.87f)
        }

    // The shadow is applied before the clip, so it is drawn outside the rounded shape. The padding
    // comes last, so it only insets the text inside the coloured area.
    Box(
        modifier =
            Modifier
                .shadow(8.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(capsuleBg)
                .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        Text(
            text = text,
            color = capsuleText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Draws a white area whose top edge curves upward in the middle, with a grey microphone icon
 * centred in the box.
 */
@Composable
private fun VoiceBottomBump(modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The bump height is a fixed 35dp, whatever the box height. Inside the 100dp-high box
            // the caller passes, the curved edge starts 35dp below the top at both sides.
            val bumpHeight = 35.dp.toPx()

            val path =
                Path().apply {
                    moveTo(0f, bumpHeight)
                    // The control point is at (w/2, 0), but a quadratic curve only reaches halfway
                    // to its control point. The apex is therefore at y = (35 + 2·0 + 35)/4 =
                    // 17.5dp, not at the top edge.
                    quadraticTo(w / 2f, 0f, w, bumpHeight)
                    // Runs down the right edge and back along the bottom, so the shape below the
                    // curve is filled.
                    lineTo(w, h)
                    lineTo(0f, h)
                    close()
                }
            // The fill is white in both themes.
            drawPath(path, Color.White)
        }
        // The icon is centred in the whole box, at 50dp of the 100dp height, which is below the
        // curve's 17.5dp apex. It has a null content description, so accessibility services do not
        // announce it.
        Icon(
            Iconsax.Outline.microphone,
            null,
            Modifier.align(Alignment.Center).size(34.dp),
            tint = Color.Gray,
        )
    }
}

/**
 * Symmetrical audio-wave bars shown inside the voice record orb. Each bar
 * oscillates on its own phase-offset infinite cycle so the arrangement reads
 * as organic motion rather than mechanical sync.
 *
 * The 13-bar count (odd) pins a true center bar so the wave looks balanced
 * even as bars pulse asymmetrically.
 */
@Composable
private fun AudioWaveBars(
    modifier: Modifier = Modifier,
    barColor: Color = Color.White,
    barCount: Int = 13,
    maxBarHeight: Dp = 56.dp,
    barWidth: Dp = 2.5.dp,
    spacing: Dp = 3.dp,
) {
    // One transition drives every bar, so all bars share a single clock and keep their relative
    // offsets.
    val transition = rememberInfiniteTransition(label = "audio-wave")

    // Each bar peaks at a different height so the resting shape forms a
    // classic mountain-shaped wave (center tallest, edges shorter).
    val peakRatios =
        floatArrayOf(0.30f, 0.42f, 0.55f, 0.70f, 0.84f, 0.94f, 1.00f, 0.94f, 0.84f, 0.70f, 0.55f, 0.42f, 0.30f)

    // The list of bar states is built inside composition; rememberInfiniteTransition's
    // animateFloat keeps each bar's state across recompositions.
    val animatedHeights =
        (0 until barCount).map { idx ->
            val peakRaw = peakRatios[idx % peakRatios.size]
            // The floor is 18% of each bar's own peak. With a 56dp maximum, the centre bar moves
            // between 10.08dp and 56dp, and an edge bar moves between about 3.02dp and 16.8dp.
            val floor = 0.18f * peakRaw
            // Each tween takes 720ms one way, and Reverse makes a full rise and fall last 1440ms.
            // The starts are staggered by 80ms per bar, so bar 12 starts 960ms after bar 0.
            transition.animateFloat(
                initialValue = floor,
                targetValue = peakRaw,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 720, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(idx * 80),
                    ),
                label = "bar-$idx",
            )
        }

    // The Row is fixed at maxBarHeight. With CenterVertically, each bar grows equally up and down
    // from the midline.
    Row(
        modifier = modifier.height(maxBarHeight),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reading height.value here makes each animation frame recompose the bars, and each height
        // is that bar's ratio multiplied by maxBarHeight.
        animatedHeights.forEach { height ->
            Box(
                modifier =
                    Modifier
                        .width(barWidth)
                        .height(maxBarHeight * height.value)
                        .clip(RoundedCornerShape(2.dp))
                        .background(barColor),
            )
        }
    }
}
