/*
 * Holds one deal record decoded from snake_case JSON, bundling sale and original prices, sales and
 * review counts, store details, distance and tags into a single immutable value.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input that omits any key and
 * fills it with an empty string, zero or an empty list instead of failing.
 */
@Serializable
data class CircleRelationDeal(
    @SerialName("deal_id") val dealId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    @SerialName("deal_type") val dealType: Int = 0,
    @SerialName("sale_price_cents") val salePriceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    @SerialName("discount_text") val discountText: String = "",
    @SerialName("sold_count") val soldCount: Long = 0,
    val stock: Int = 0,
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("distance_m") val distanceM: Int = 0,
    val tags: List<String> = emptyList(),
    val status: Int = 0
)
