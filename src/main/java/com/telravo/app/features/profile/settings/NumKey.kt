/*
 * Pairs a display label with a value, plus an action flag that is false by default.
 */
package com.telravo.app.features.profile.settings

internal data class NumKey(
    val label: String,
    val value: String,
    val isAction: Boolean = false,
)
