package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val InkBody = Color(0xFF4B5563)
private val InkFaint = Color(0xFFC0C4CC)
private val Hairline = Color(0xFFE5E7EB)

@Composable
private fun CoverActionDivider() {
    // The width is applied before fillMaxSize, so the box stays 1dp wide and only stretches to the
    // parent's height.
    Box(
        Modifier
            .width(1.dp)
            .fillMaxSize()
            .background(Hairline),
    )
}

@Composable
private fun CoverAction(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showSpinner: Boolean = false,
) {
    // remember keeps the same interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val showLoading = showSpinner
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                when {
                    // Loading is checked first, so a loading action keeps the InkBody fill whether
                    // or not it is enabled or primary.
                    showLoading -> InkBody
                    !enabled -> Color.Transparent
                    primary -> Color.Black
                    else -> Color.Transparent
                },
            )
            // No ripple; disabled actions swallow the click.
            .clickable(interactionSource = interaction, indication = null) {
                // The spinner does not block clicks; only enabled decides whether onClick runs.
                if (enabled) onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = Color.White,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = label,
                color = when {
                    // White text stays readable against the InkBody fill shown while loading.
                    showLoading -> Color.White
                    primary -> Color.White
                    !enabled -> InkFaint
                    else -> InkBody
                },
                fontSize = 13.sp,
                fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
