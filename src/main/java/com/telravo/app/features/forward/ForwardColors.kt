/*
 * Holds fixed Compose colors for the search bar, list rows, loading overlay and chat-type dots,
 * shared as constants.
 */
package com.telravo.app.features.forward

import androidx.compose.ui.graphics.Color

object ForwardColors {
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
    /**
     * White at 0.6 alpha, so content beneath the loading overlay still shows through faintly.
     */
    val forwardLoadingOverlay = Color.White.copy(alpha = 0.6f)
    val recentForwardBg = Color(0xFFF8F8F8)
    val singleChatDot = Color(0xFF10B981)
    val groupChatDot = Color(0xFF6366F1)
}
