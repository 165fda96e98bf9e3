/*
 * Describes one entry of the profile page's service grid as plain immutable values, with no
 * behaviour of its own.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being a data class, two items with equal fields compare equal and share a hash code.
 */
internal data class ServiceItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    /**
     * 图标 URL，可为 null。
     */
    val iconUrl: String? = null,
)
