package com.telravo.app.features.airole.edit

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val InkBody = Color(0xFF4B5563)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)
internal val Accent = Color(0xFF7C5CFF)

/**
 * Chip with three looks (polishing, enabled, disabled), chosen by the polishing and enabled flags.
 */
@Composable
private fun PolishChip(
    polishing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; with a null indication, taps show no
    // ripple.
    val source = remember { MutableInteractionSource() }
    // A 999.dp corner radius is clamped to half the height, giving fully rounded ends.
    androidx.compose.foundation.layout.Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(when {
                    // Polishing is checked first, so its tint wins even when enabled is false; the
                    // label colour follows the same order.
                    polishing -> Accent.copy(alpha = 0.14f)
                    enabled -> FieldBg
                    else -> FieldBg.copy(alpha = 0.55f)
                })
                .clickable(
                    interactionSource = source,
                    indication = null as Indication?,
                    // Ignore taps while disabled or while a polish is already running
                    onClick = { if (enabled && !polishing) onClick() },
                ).padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (polishing) {
            // Sized like the 10.sp emoji so swapping icons barely shifts the chip.
            CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.5.dp, color = Accent)
        } else {
            Text("✨", fontSize = 10.sp)
        }
        Spacer(Modifier.width(4.dp))
        Text(
            "润色",
            color = when {
                polishing -> Accent
                enabled -> InkBody
                else -> InkFaint
            },
            fontSize = 11.sp,
        )
    }
}
