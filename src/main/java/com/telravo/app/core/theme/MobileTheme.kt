/*
 * Holds one secondary text colour and one tiny caption style (11sp text, 16sp line height),
 * reached through colors and typography.
 */
package com.telravo.app.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * 移动端通用配色与字号（[colors] 取色，[typography] 取文字样式）。
 */
object MobileTheme {
    object colors {
        val textSecondary = Color(0xFF6B7280)
    }

    object typography {
        /** 极小说明文字 */
        val captionTiny = TextStyle(fontSize = 11.sp, lineHeight = 16.sp)
    }
}
