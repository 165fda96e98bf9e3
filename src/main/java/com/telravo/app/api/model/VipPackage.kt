/*
 * Holds one VIP package record for kotlinx.serialization, mapping three snake_case JSON keys onto
 * camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing a key still decodes, using an empty
 * string or zero.
 */
@Serializable
data class VipPackage(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    @SerialName("duration_day") val durationDay: Int = 0,
    @SerialName("vip_exp_reward") val vipExpReward: Long = 0,
    @SerialName("apple_product_id") val appleProductId: String = "",
    val sort: Int = 0,
)
