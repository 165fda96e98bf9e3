/*
 * Fixed colours for the web view screens: page background, top bar, URL bar and loading progress.
 */
package com.telravo.app.features.webview

import androidx.compose.ui.graphics.Color

object WebViewTheme {
    val background = Color(0xFFFCFAFF)

    /**
     * Translucent white at 92% opacity, so page content under the bar shows through faintly.
     */
    val topBarBg = Color.White.copy(alpha = 0.92f)
    val topBarShadow = Color.Black.copy(alpha = 0.04f)
    val iconTint = Color(0xFF666666)
    val iconDisabled = Color(0xFFCCCCCC)
    val titleColor = Color(0xFF1A1A1A)

    val urlBarBg = Color(0xFFF3F4F6)
    val urlBarBorder = Color(0xFFE5E5EA)
    val urlBarText = Color(0xFF333333)

    val progressColor = Color(0xFF6366F1)
}
