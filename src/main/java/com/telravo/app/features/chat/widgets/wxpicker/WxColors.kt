package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.ui.graphics.Color

/** 图片选择器配色（深色底、绿色强调）。 */
internal object WxColors {
    val Background = Color(0xFF111111)
    val BarBg = Color(0xFF1E1E1E)
    val AccentGreen = Color(0xFF07C160)
    val AccentDisabled = Color(0xFF3A3A3A)
    val CheckBg = Color(0x66000000)
    val TextPrimary = Color.White
    val TextSecondary = Color(0xFFB0B0B0)
}
