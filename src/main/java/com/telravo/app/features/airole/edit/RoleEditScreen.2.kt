package com.telravo.app.features.airole.edit

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val COVER_PROMPT_MAX = 120

// ── Colour system ────────────────────────────────────────────────────────────
private val InkStrong = Color(0xFF111827)
private val InkBody = Color(0xFF4B5563)

internal val InkHint = Color(0xFF9CA3AF)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)
private val Hairline = Color(0xFFE5E7EB)
internal val Accent = Color(0xFF7C5CFF)
private val AccentSoft = Color(0xFFB388FF)

/**
 * A step index is a position in this list, from 0 through 2.
 */
internal val STEP_LABELS = listOf("形象", "声音", "设定")
private const val LAST_STEP = 2

@Composable
internal fun RoleEditTopBar(
    title: String,
    step: Int,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 12.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The interaction source is remembered so it survives recomposition. With a null
        // indication, tapping back shows no ripple.
        val iconSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(999.dp))
                .clickable(interactionSource = iconSource, indication = null, onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "←",
                color = InkStrong,
                fontSize = 20.sp
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = InkStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Any negative step hides both the spacer and the dots, leaving only the title.
            if (step >= 0) {
                Spacer(modifier = Modifier.height(6.dp))
                StepDots(step)
            }
        }
        // Symmetric right slot keeps the title optically centered.
        Spacer(modifier = Modifier.size(40.dp))
    }
}

@Composable
private fun StepDots(step: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot count follows STEP_LABELS. A step past its last index marks every dot as passed
        // and none as active.
        repeat(STEP_LABELS.size) { index ->
            val active = index == step
            val passed = index < step
            Box(
                modifier = Modifier
                    .size(width = if (active) 18.dp else 6.dp, height = 6.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        when {
                            active -> Accent
                            passed -> AccentSoft
                            else -> Hairline
                        }
                    )
            )
            // The gap goes only between dots, so three dots with one active measure 18 + 6 + 6 + 2
            // × 5 = 40dp wide.
            if (index != STEP_LABELS.lastIndex) Spacer(modifier = Modifier.width(5.dp))
        }
    }
}
