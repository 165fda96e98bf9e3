/*
 * Gathers fixed Compose colours for the share-product UI, from navigation bar and list items to
 * the search field, into one module-internal object.
 */
package com.telravo.app.features.chat.productshare

import androidx.compose.ui.graphics.Color

internal object ShareProductColors {
    val bg = Color.White
    val navTitle = Color(0xFF333333)
    val navIcon = Color(0xFF333333)
    val divider = Color(0xFFF0F0F0)
    val itemName = Color(0xFF333333)
    val itemSubtitle = Color(0xFF999999)
    /**
     * White at 70% opacity, so content behind the overlay stays faintly visible.
     */
    val loadingOverlay = Color.White.copy(alpha = 0.7f)
    val sectionTitle = Color(0xFF999999)
    val emptyText = Color(0xFF999999)
    val searchBg = Color(0xFFF5F5F6)
    val searchIcon = Color(0xFF999999)
    val searchPlaceholder = Color(0xFF9CA3AF)
    val searchCursor = Color(0xFF333333)
    val clearBg = Color(0xFFC8C8C8)
}
