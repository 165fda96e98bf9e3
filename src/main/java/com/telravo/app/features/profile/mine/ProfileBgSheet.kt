/*
 * Shows a bottom sheet over a dimmed scrim where the user picks an image or a video as the profile
 * background, or restores the default one. ProfileBgSheet keeps a local visibility flag that turns
 * true right after the first composition, so the scrim fade and the sheet slide both play on
 * entry. Every close path inside the sheet clears that flag and reports onDismiss 280 ms later,
 * once the exit animation has run. Option rows go through runAndDismiss, which closes the sheet
 * and fires the chosen callback after 200 ms, so that callback runs before onDismiss.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.ProfilePendingBadge
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.Refresh
import io.github.rabehx.iconsax.outline.Video
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val SheetBg = Color(0xFFF7F8FA)
private val RowBg = Color.White
private val HandleColor = Color(0xFFD1D5DB)
private val TitleColor = Color(0xFF111827)
private val SubColor = Color(0xFF9CA3AF)
private val LabelColor = Color(0xFF1F2937)
private val IconTint = Color(0xFF4B5563)
private val IconBg = Color(0xFFF3F4F6)
/**
 * Used only for the restore-default row's icon; the label keeps the normal label colour.
 */
private val RestoreTint = Color(0xFFEF4444)
private val CancelColor = Color(0xFF6B7280)

/**
 * hasCustomBg decides whether the restore row is shown. uploading disables all option rows and
 * changes the subtitle. pending adds a badge next to the title.
 */
@Composable
fun ProfileBgSheet(
    hasCustomBg: Boolean,
    uploading: Boolean,
    pending: Boolean = false,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onRestoreDefault: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts false so AnimatedVisibility sees a false-to-true change and plays the enter
    // transitions; starting true would show the sheet at once without animating.
    var isVisible by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time this composable enters composition.
    LaunchedEffect(Unit) { isVisible = true }

    // Hide first, then report dismissal once the exit animation has run.
    val dismissWithAnimation: () -> Unit = dismiss@{
        // Makes repeated close taps, such as scrim then cancel, no-ops, so onDismiss fires once
        // per open sheet.
        if (!isVisible) return@dismiss
        isVisible = false
        scope.launch {
            // Matches the 280 ms exit tweens of both the scrim fade and the sheet slide; changing
            // one without the other either cuts the animation short or leaves a pause.
            delay(280)
            onDismiss()
        }
    }

    // Ignored while uploading; otherwise closes the sheet and runs the action shortly after.
    val runAndDismiss: (() -> Unit) -> Unit = { action ->
        if (!uploading && isVisible) {
            // The action's 200 ms delay is shorter than the 280 ms inside dismissWithAnimation.
            // For example, a tap at t=0 runs the action at about 200 ms and onDismiss at about 280
            // ms, while this scope is still active.
            dismissWithAnimation()
            scope.launch {
                delay(200)
                action()
            }
        }
    }

    // Both children fill the screen or align themselves, so the TopStart alignment has no visible
    // effect.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(280)),
            exit = fadeOut(animationSpec = tween(280))
        ) {
            // Tapping anywhere on the dimmed backdrop closes the sheet; indication = null
            // suppresses the ripple.
            val scrimSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(interactionSource = scrimSource, indication = null, onClick = dismissWithAnimation)
            )
        }

        // The offset lambda returns the full height, so the sheet slides in from just below the
        // bottom edge. It enters in 300 ms and leaves in 280 ms.
        AnimatedVisibility(
            visible = isVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = tween(300)) { it },
            exit = slideOutVertically(animationSpec = tween(280)) { it }
        ) {
            val sheetSource = remember { MutableInteractionSource() }
            val cancelSource = remember { MutableInteractionSource() }
            // The no-op clickable makes the sheet itself a touch target, so taps on its empty
            // areas stop there instead of reaching the scrim and closing it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(SheetBg)
                    .clickable(interactionSource = sheetSource, indication = null, onClick = {})
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(8.dp))
                // A drawn handle bar only; no drag gesture is attached, so the sheet closes only
                // through the scrim, cancel or an option.
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(HandleColor)
                )
                Spacer(Modifier.height(14.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "资料背景",
                        color = TitleColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Shows the shared pending badge beside the title only when pending is true.
                    if (pending) {
                        Spacer(Modifier.width(6.dp))
                        ProfilePendingBadge(true)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // While uploading, the hint is replaced by a please-wait message.
                Text(
                    text = if (uploading) "正在处理，请稍候…" else "挑选一张图片或一段短视频作为你的主页背景",
                    color = SubColor,
                    fontSize = 12.sp
                )

                Spacer(Modifier.height(16.dp))

                // Blocked twice while uploading: SheetOption ignores the tap when enabled is
                // false, and runAndDismiss also checks uploading.
                SheetOption(
                    icon = Iconsax.Outline.Gallery,
                    label = "从相册选择图片",
                    enabled = !uploading,
                    onClick = { runAndDismiss(onPickImage) }
                )
                Spacer(Modifier.height(10.dp))
                // The only row with a subtitle; the 15-second, muted-loop rule is only shown here,
                // not enforced.
                SheetOption(
                    icon = Iconsax.Outline.Video,
                    label = "从相册选择视频",
                    enabled = !uploading,
                    subtitle = "最长 15 秒，静音循环",
                    onClick = { runAndDismiss(onPickVideo) }
                )
                // Restoring the default is offered only when a custom background exists.
                if (hasCustomBg) {
                    Spacer(Modifier.height(10.dp))
                    SheetOption(
                        icon = Iconsax.Outline.Refresh,
                        label = "恢复默认背景",
                        enabled = !uploading,
                        tint = RestoreTint,
                        onClick = { runAndDismiss(onRestoreDefault) }
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Cancel closes the sheet through the same animated path as the scrim and runs no
                // action.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(RowBg)
                        .clickable(interactionSource = cancelSource, indication = null, onClick = dismissWithAnimation)
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "取消",
                        color = CancelColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws one full-width option row. Taps are still received when disabled but are dropped by the
 * enabled check, and no ripple is shown. tint colours only the icon; the label colour depends only
 * on enabled.
 */
@Composable
private fun SheetOption(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    tint: Color = IconTint,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(RowBg)
            .clickable(interactionSource = source, indication = null, onClick = { if (enabled) onClick() })
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(IconBg),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services read the row by its label
            // text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = tint
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes the text column take the remaining width after the icon and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = if (enabled) LabelColor else SubColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // Rows without a subtitle keep a single-line layout with no extra spacer.
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(text = subtitle, color = SubColor, fontSize = 11.sp)
            }
        }
    }
}
