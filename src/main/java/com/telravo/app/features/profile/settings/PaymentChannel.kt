/*
 * Private data class for one payment option: its key, display label, pay method, brand color and
 * drawable icon.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

internal data class PaymentChannel(
    val key: String,
    val label: String,
    val payMethod: String,
    val color: Color,
    val icon: DrawableResource,
)
