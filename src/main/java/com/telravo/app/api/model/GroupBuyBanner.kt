/*
 * Holds one banner record for kotlinx.serialization; the defaults let absent JSON keys decode as
 * empty strings or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyBanner(
    val id: String = "",
    val title: String = "",
    val image: String = "",
    @SerialName("link_type") val linkType: Int = 0,
    @SerialName("link_value") val linkValue: String = "",
    val sort: Int = 0,
)
