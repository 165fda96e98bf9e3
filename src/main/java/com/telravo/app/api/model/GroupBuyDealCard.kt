/*
 * Holds one group-buy deal decoded from JSON, mapping snake_case keys onto properties, and derives
 * a stock flag and a discount label from the stored values.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload with missing keys still decodes; status falls back to 30
 * rather than 0.
 */
@Serializable
data class GroupBuyDealCard(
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
    val status: Int = 30,
) {
    /**
     * Zero and negative stock both count as out of stock.
     */
    val hasStock: Boolean get() = stock > 0
    /**
     * A non-blank discountText from the payload wins; otherwise the label is computed from the
     * prices.
     */
    val displayDiscountText: String
        get() = discountText.ifBlank {
            // Both prices must be positive and the sale price lower, so equal prices or a zero
            // sale price give an empty label; for example, 1999 of 2999 gives (199900+1499)/2999 =
            // 67, shown as 6.7折.
            if (originalPriceCents > salePriceCents && salePriceCents > 0 && originalPriceCents > 0) {
                // Sale/original ratio in rounded tenths, shown with one decimal (e.g. 80 -> "8.0折")
                val tenths = (salePriceCents * 100 + originalPriceCents / 2) / originalPriceCents
                "${tenths / 10}.${tenths % 10}折"
            } else ""
        }
}
