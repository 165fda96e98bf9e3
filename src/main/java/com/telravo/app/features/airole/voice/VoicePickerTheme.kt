/*
 * Holds the colour set for the voice picker, with one prebuilt dark and one prebuilt light palette
 * as companion values. Tabs and rows each get a normal and a selected background and text colour.
 * Title, hint, meta, action button and check mark colours complete the set. Being a data class, a
 * variant can be made from either palette with copy().
 */
package com.telravo.app.features.airole.voice

import androidx.compose.ui.graphics.Color

/** 音色选择器的浅色/深色配色 */
data class VoicePickerTheme(
    val title: Color,
    val hint: Color,
    val tabBg: Color,
    val tabBgSelected: Color,
    val tabText: Color,
    val tabTextSelected: Color,
    val rowBg: Color,
    val rowBgSelected: Color,
    val rowText: Color,
    val rowTextSelected: Color,
    val meta: Color,
    val actionBg: Color,
    val actionText: Color,
    val check: Color,
) {
    companion object {
        /**
         * The dark palette builds most colours as white at varying alpha, so they tint whatever
         * background lies beneath. Selected tabs and rows share one purple, more opaque on tabs
         * (0.85) than on rows (0.28).
         */
        val Dark =
            VoicePickerTheme(
                title = Color.White.copy(alpha = 0.8f),
                hint = Color.White.copy(alpha = 0.35f),
                tabBg = Color.White.copy(alpha = 0.08f),
                tabBgSelected = Color(0xFF7C5CFF).copy(alpha = 0.85f),
                tabText = Color.White.copy(alpha = 0.65f),
                tabTextSelected = Color.White.copy(alpha = 0.96f),
                rowBg = Color.White.copy(alpha = 0.06f),
                rowBgSelected = Color(0xFF7C5CFF).copy(alpha = 0.28f),
                rowText = Color.White.copy(alpha = 0.92f),
                rowTextSelected = Color.White.copy(alpha = 0.92f),
                meta = Color.White.copy(alpha = 0.4f),
                actionBg = Color.White.copy(alpha = 0.1f),
                actionText = Color.White.copy(alpha = 0.8f),
                check = Color(0xFFB388FF),
            )

        /**
         * The light palette uses opaque colours, and selected tabs and rows turn black with white
         * text.
         */
        val Light =
            VoicePickerTheme(
                title = Color(0xFF374151),
                hint = Color(0xFF9CA3AF),
                tabBg = Color(0xFFF3F4F6),
                tabBgSelected = Color.Black,
                tabText = Color(0xFF6B7280),
                tabTextSelected = Color.White,
                rowBg = Color(0xFFF9FAFB),
                rowBgSelected = Color.Black,
                rowText = Color(0xFF111827),
                rowTextSelected = Color.White,
                meta = Color(0xFF9CA3AF),
                actionBg = Color(0xFFE5E7EB),
                actionText = Color(0xFF374151),
                check = Color.White,
            )
    }
}
