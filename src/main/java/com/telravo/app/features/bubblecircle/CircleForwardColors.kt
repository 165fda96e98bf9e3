/*
 * Groups fixed light colors for the forward sheet in one shared object, read directly by its
 * composables.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color

/** 转发弹层的浅色配色。 */
internal object CircleForwardColors {
    val bg = Color.White
    val searchBg = Color(0xFFF5F5F5)
    val searchIcon = Color(0xFF999999)
    val searchPlaceholder = Color(0xFFBBBBBB)
    val searchText = Color(0xFF333333)
    val cursor = Color(0xFF999999)
    val cancelText = Color(0xFF333333)
    val sectionTitle = Color(0xFF999999)
    val divider = Color(0xFFF0F0F0)
    val itemName = Color(0xFF333333)
    val itemSubtitle = Color(0xFF999999)
    val accent = Color(0xFF6366F1)
    /**
     * The first gradient stop equals accent, so the two stay matched only if both are edited
     * together.
     */
    val accentGradient = listOf(Color(0xFF6366F1), Color(0xFF818CF8))
}
