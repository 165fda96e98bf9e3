/*
 * Shows a small pill-shaped "审核中" label with fixed amber text on a pale background, and renders
 * nothing when visible is false.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PendingBadgeText = Color(0xFFB45309)
private val PendingBadgeBg = Color(0xFFFFF3D6)

/**
 * 「审核中」提示标签，[visible] 为 false 时不显示。
 */
@Composable
fun ProfilePendingBadge(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no node, so a hidden badge takes up no layout space.
    if (!visible) return
    Text(
        text = "审核中",
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(PendingBadgeBg)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = PendingBadgeText,
        fontSize = 10.sp,
        lineHeight = 12.sp,
    )
}
