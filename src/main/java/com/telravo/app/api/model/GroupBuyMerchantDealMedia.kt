/*
 * Holds one deserialized media entry of a merchant deal; absent fields default to empty strings or
 * zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantDealMedia(
    val id: String = "",
    val type: Int = 0,
    val url: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val sort: Int = 0,
)
