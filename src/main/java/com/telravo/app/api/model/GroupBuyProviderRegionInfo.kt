/*
 * Models one provider region record read from JSON.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so absent keys decode to empty text, zero or null.
 */
@Serializable
data class GroupBuyProviderRegionInfo(
    @SerialName("region_code") val regionCode: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val status: Int = 0,
    @SerialName("expire_time") val expireTime: String? = null
)
