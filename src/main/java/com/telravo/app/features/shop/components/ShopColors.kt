package com.telravo.app.features.shop.components

import androidx.compose.ui.graphics.Color

/**
 * Shared palette for shop screens; each literal is ARGB, so the leading FF means fully opaque.
 */
object ShopColors {
    val PageBg = Color(0xFFF7F8FA)
    val CardBg = Color.White
    val TitleText = Color(0xFF1F2937)
    val SubText = Color(0xFF6B7280)
    val HintText = Color(0xFF9CA3AF)
    val Divider = Color(0xFFF1F5F9)
    val TagBg = Color(0xFFF3F4F6)
    val Accent = Color(0xFFE92817)
    val AccentSoft = Color(0xFFFDECEA)
    val AccentBorder = Color(0xFFFCA5A5)
    val Star = Color(0xFFF59E0B)
    val StarEmpty = Color(0xFFE5E7EB)
}
