package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// ── 活动项 ────────────────────────────────────────────────

private data class ActivityItem(
    val name: String,
    val icon: ImageVector,
    val bgColor: Color,
)
