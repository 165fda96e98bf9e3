/*
 * Holds the colour constants for the contact views and a fixed palette of six gradient pairs.
 * avatarGradientFor clears the sign bit of name.hashCode(), so the remainder is never negative. It
 * then indexes the palette modulo its size. Because String.hashCode depends only on the
 * characters, equal names always map to the same pair.
 */
package com.telravo.app.features.contacts.widgets

import androidx.compose.ui.graphics.Color

/** 通讯录配色（联系人、群列表、黑名单、索引条共用） */
object ContactColors {
    val cardBg = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFF1A1A2E)
    val textTertiary = Color(0xFF9CA3AF)
    val rowDivider = Color(0xFFF0F0F3)

    val sectionBg = Color(0xFFF7F8FA)
    val sectionAccent = Color(0xFF6366F1)
    val sectionText = Color(0xFF6B7280)

    val searchBg = Color(0xFFF3F4F6)
    val searchIcon = Color(0xFF9CA3AF)
    val searchPlaceholder = Color(0xFFBDC4CF)
    val cursor = Color(0xFF6366F1)
    val clearBg = Color(0xFFD1D5DB)
    val clearIcon = Color(0xFFFFFFFF)

    /** 索引条选中字母 / 强调按钮 */
    val activeIndex = Color(0xFF6366F1)
    /**
     * The same hue as activeIndex at a low alpha, used behind the highlighted letter.
     */
    val activeIndexBg = Color(0x1A6366F1)

    val avatarText = Color(0xFFFFFFFF)

    /** 字母头像渐变色板 */
    val avatarPalette: List<Pair<Color, Color>> = listOf(
        Color(0xFF6366F1) to Color(0xFF8B5CF6),
        Color(0xFF3B82F6) to Color(0xFF06B6D4),
        Color(0xFF10B981) to Color(0xFF34D399),
        Color(0xFFF59E0B) to Color(0xFFF97316),
        Color(0xFFEF4444) to Color(0xFFF472B6),
        Color(0xFF8B5CF6) to Color(0xFFEC4899),
    )

    /** 同一名字始终得到同一组渐变 */
    fun avatarGradientFor(name: String): Pair<Color, Color> =
        avatarPalette[(name.hashCode() and Int.MAX_VALUE) % avatarPalette.size]
}
