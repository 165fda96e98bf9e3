/*
 * Holds one payment option: key, label, pay method and its icon.
 */
package com.telravo.app.features.profile.mine

import org.jetbrains.compose.resources.DrawableResource

data class PayChannel(
    val key: String,
    val label: String,
    val payMethod: String,
    val icon: DrawableResource,
)
