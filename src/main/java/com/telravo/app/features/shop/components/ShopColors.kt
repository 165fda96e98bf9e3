/*
 * Fixed ARGB colors shared by shop screens: backgrounds, text shades, a divider, a tag background,
 * an accent with soft and border variants, and filled and empty stars.
 */
package com.telravo.app.features.shop.components

import androidx.compose.ui.graphics.Color

object ShopColors {
    val pageBg = Color(0xFFF7F8FA)
    val cardBg = Color.White
    val titleText = Color(0xFF1F2937)
    val subText = Color(0xFF6B7280)
    val hintText = Color(0xFF9CA3AF)
    val divider = Color(0xFFF1F5F9)
    val tagBg = Color(0xFFF3F4F6)
    val accent = Color(0xFFE92817)
    val accentSoft = Color(0xFFFDECEA)
    val accentBorder = Color(0xFFFCA5A5)
    val star = Color(0xFFF59E0B)
    val starEmpty = Color(0xFFE5E7EB)
}
