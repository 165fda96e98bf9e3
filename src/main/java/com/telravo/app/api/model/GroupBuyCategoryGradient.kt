/*
 * Serializable gradient: an angle, 135 when absent, plus its list of stops.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCategoryGradient(
    val angle: Int = 135,
    val stops: List<GroupBuyCategoryGradientStop> = emptyList(),
)
