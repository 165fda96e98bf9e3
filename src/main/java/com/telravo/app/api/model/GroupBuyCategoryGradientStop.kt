/*
 * Serializable gradient stop pairing a color string with an integer position; missing fields
 * default.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCategoryGradientStop(
    val color: String = "",
    val position: Int = 0
)
