/*
 * Decodes one store of a group-buy deal; absent JSON keys fall back to defaults, so businessStatus
 * becomes 1 and the numeric distance becomes 0.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyDealStore(
    val id: String = "",
    val name: String = "",
    val cover: String = "",
    val address: String = "",
    val phone: String = "",
    @SerialName("distance_m") val distanceM: Int = 0,
    @SerialName("business_status") val businessStatus: Int = 1,
    @SerialName("business_hours") val businessHours: String = ""
)
