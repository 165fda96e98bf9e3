/*
 * Describes a shop in brief, decoded from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; service availability is assumed true.
 */
@Serializable
data class ShopMerchantBrief(
    val id: Long = 0,
    @SerialName("shop_name") val shopName: String = "",
    @SerialName("shop_logo") val shopLogo: String = "",
    @SerialName("shop_desc") val shopDesc: String = "",
    @SerialName("service_available") val serviceAvailable: Boolean = true
)
