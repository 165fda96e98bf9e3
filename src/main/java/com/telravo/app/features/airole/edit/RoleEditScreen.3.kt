package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telravo.app.features.aivoice.components.AiGeneratedBadge

private val InkStrong = Color(0xFF111827)

/**
 * Only the count and order are used; they define step indices 0 to 2.
 */
private val STEP_LABELS = listOf("形象", "声音", "设定")

// Step indicator: a dot per step, joined by short lines; steps up to the current one are drawn stronger.
@Composable
private fun StepDots(step: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A connector goes before every dot except the first. It is drawn strong when it leads
        // into a reached step. A step outside 0..2 leaves every dot unenlarged.
        STEP_LABELS.indices.forEachIndexed { index, _ ->
            if (index > 0) Box(Modifier.width(16.dp).height(1.dp).background(InkStrong.copy(alpha = if (index <= step) .45f else .12f)))
            Box(Modifier.size(8.dp), contentAlignment = Alignment.Center) {
                // The current dot is 7dp and the others 5dp, inside a fixed 8dp box, so the row
                // width never changes as the step moves. The 999dp corner radius makes the dot
                // round.
                Box(Modifier.size(if (index == step) 7.dp else 5.dp).clip(RoundedCornerShape(999.dp)).background(InkStrong.copy(alpha = if (index <= step) .85f else .20f)))
            }
        }
    }
}

@Composable
private fun StepAppearance(coverUrl: String, isUploading: Boolean, isGenerating: Boolean, prompt: String, onPromptChange: (String) -> Unit, onGenerate: () -> Unit, onOpenLibrary: () -> Unit, onUpload: () -> Unit, onClear: () -> Unit) {
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) { CoverSection(coverUrl, isUploading, isGenerating, prompt, onPromptChange, onGenerate, onOpenLibrary, onUpload, onClear); Spacer(Modifier.height(10.dp)); Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AiGeneratedBadge(Modifier, false) } }
}
