/*
 * Describes one media entry of a review decoded from JSON, mapping snake_case keys onto properties
 * with empty or zero defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantReviewMedia(
    val id: String = "",
    @SerialName("media_type") val mediaType: Int = 0,
    val url: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
)
