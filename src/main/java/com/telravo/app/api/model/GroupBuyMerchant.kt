/*
 * Carries a merchant's profile text, images and summary counts as a kotlinx-serializable value.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode as empty strings or zeros;
 * the two counts read the snake_case keys review_count and store_count.
 */
@Serializable
data class GroupBuyMerchant(
    val id: String = "",
    val name: String = "",
    val logo: String = "",
    val cover: String = "",
    val description: String = "",
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("store_count") val storeCount: Int = 0
)
