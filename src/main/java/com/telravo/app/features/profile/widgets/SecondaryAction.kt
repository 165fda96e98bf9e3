/*
 * Bundles a text label, an enabled flag, two colors named bg and fg, and a click callback into one
 * immutable value.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.ui.graphics.Color

internal data class SecondaryAction(
    val text: String,
    val enabled: Boolean,
    val bg: Color,
    val fg: Color,
    val onClick: () -> Unit,
)
