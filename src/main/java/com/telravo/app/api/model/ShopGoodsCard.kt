/*
 * Holds one goods listing decoded from snake_case JSON keys; each field has a default, so a
 * missing key decodes to zero, empty text or "physical".
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopGoodsCard(
    val id: Long = 0,
    @SerialName("merchant_id") val merchantId: Long = 0,
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("category_id") val categoryId: Long = 0,
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    /** physical / virtual */
    @SerialName("goods_type") val goodsType: String = "physical",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("max_price_cents") val maxPriceCents: Long = 0,
    val stock: Int = 0,
    @SerialName("sold_count") val soldCount: Long = 0,
    @SerialName("rating_avg_x10") val ratingAvgX10: Int = 0,
    @SerialName("rating_count") val ratingCount: Int = 0,
) {
    /**
     * Only the exact string "virtual" matches; any other value counts as not virtual.
     */
    val isVirtual: Boolean get() = goodsType == "virtual"

    /**
     * A 1999-cent item with stock 0 is not sellable.
     */
    val sellable: Boolean get() = priceCents > 0 && stock > 0
}
