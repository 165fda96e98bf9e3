/*
 * Describes one service entry: a label, an icon and an optional click action.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServiceItem(
    val name: String,
    val icon: ImageVector,
    val onClick: (() -> Unit)? = null
)
