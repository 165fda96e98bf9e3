/*
 * Bundles a foreground and background color into four shared status tones, used as ready-made
 * constants.
 */
package com.telravo.app.features.merchant

import androidx.compose.ui.graphics.Color

import com.telravo.app.features.shop.components.ShopColors

internal class StatusTone(val fg: Color, val bg: Color) {
    companion object {
        /**
         * Success and Warning use fixed literal colors, while Neutral and Danger borrow ShopColors
         * values and follow that palette.
         */
        val Success = StatusTone(Color(0xFF16A34A), Color(0xFFDCFCE7))
        val Warning = StatusTone(Color(0xFFB45309), Color(0xFFFEF3C7))
        val Neutral = StatusTone(ShopColors.subText, ShopColors.divider)
        val Danger = StatusTone(ShopColors.accent, ShopColors.accentSoft)
    }
}
