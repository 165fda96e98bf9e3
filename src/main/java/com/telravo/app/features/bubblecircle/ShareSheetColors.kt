/*
 * Fixed share-sheet palette: white panel, two black scrims, grey-scale text, icons, page dots and
 * avatar placeholder.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color

internal object ShareSheetColors {
    val panel = Color.White
    val scrim = Color.Black.copy(alpha = 0.45f)
    val title = Color(0xFF111827)
    val label = Color(0xFF4B5563)
    val actionCircle = Color(0xFFF2F2F4)
    val actionIcon = Color(0xFF111827)
    val closeIcon = Color(0xFF9CA3AF)
    val dotActive = Color(0xFF111827)
    val dotInactive = Color(0xFFE5E7EB)
    val avatarPlaceholder = Color(0xFFEFEFF2)
    /**
     * Same black as scrim but lighter, at 0.35 alpha instead of 0.45.
     */
    val sendingScrim = Color.Black.copy(alpha = 0.35f)
}
