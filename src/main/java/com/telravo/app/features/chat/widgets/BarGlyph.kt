/*
 * Names the glyph an icon shows: one of three preset glyphs, or any ImageVector wrapped in Vec.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.ui.graphics.vector.ImageVector

/** 图标字形：预置字形或任意 [ImageVector] */
internal sealed interface BarGlyph {
    data object Plus : BarGlyph

    data object Smiley : BarGlyph

    data object SoundWave : BarGlyph

    data class Vec(
        val icon: ImageVector,
    ) : BarGlyph
}
