package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 附近团购商家。 */
@Serializable
data class GroupBuyNearbyStore(
    @SerialName("store_id") val storeId: String = "",
    val name: String = "",
    val cover: String = "",
    @SerialName("distance_m") val distanceM: Int = 0,
    val rating: Double = 0.0,
    @SerialName("deal_count") val dealCount: Int = 0,
)
