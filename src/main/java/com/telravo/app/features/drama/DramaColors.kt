/*
 * Shared fixed colors for the drama screens; every value has alpha FF, so each color is fully
 * opaque.
 */
package com.telravo.app.features.drama

import androidx.compose.ui.graphics.Color

object DramaColors {
    val bg = Color(0xFFF7F7F8)
    val card = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFF1A1A1A)
    val textSecondary = Color(0xFF8E8E93)
    val textTertiary = Color(0xFFB6B6BB)
    val divider = Color(0xFFEDEDF0)
    val accent = Color(0xFFA855F7)
}
