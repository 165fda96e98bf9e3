/*
 * Draws a full-width top bar with a circular back button at the start and a centered title. The
 * background fades from transparent to white while the caller reports the page as scrolled, and
 * tapping the button calls onBack.
 */
package com.telravo.app.features.group.widgets

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

@Composable
fun GroupSettingsTopBar(
    scrolled: Boolean,
    title: String,
    onBack: () -> Unit
) {
    // Targets white only while scrolled is true, so content underneath shows through at the top of
    // the page; the label names the animation for tooling.
    val bgColor by animateColorAsState(
        if (scrolled) Color.White else Color.Transparent,
        label = "topBarBg"
    )
    // The target is one fixed dark color, so the title color stays the same throughout.
    val titleColor by animateColorAsState(
        Color(0xFF1A1A1A), label = "topBarTitle"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A 36dp circular tap area; clipping before clickable keeps the touch ripple inside the
        // circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                tint = Color(0xFF333333),
                modifier = Modifier.size(24.dp),
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回"
            )
        }
        // Centered on the whole bar rather than placed after the button, so it stays centered
        // whatever the button's width. An empty title falls back to a fixed default label.
        Text(
            text = title.ifEmpty { "聊天信息" },
            color = titleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}
