/*
 * Fixed colour values shared by the picker dialog, its grid cells, the thumbnails and the bottom
 * bar.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.ui.graphics.Color

/** 图片选择器配色（深色底、绿色强调）。 */
internal object WxColors {
    val background = Color(0xFF111111)
    val barBackground = Color(0xFF1E1E1E)
    val accentGreen = Color(0xFF07C160)
    val accentDisabled = Color(0xFF3A3A3A)
    val checkBg = Color(0x66000000)
    val textPrimary = Color.White
    val textSecondary = Color(0xFFB0B0B0)
}
