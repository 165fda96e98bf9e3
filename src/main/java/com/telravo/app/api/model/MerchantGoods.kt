/*
 * Holds one merchant goods record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties. Since every field has a default, a missing key decodes to zero, an
 * empty list or string, or the stated text. The getters at the end derive flags from goodsType,
 * status, specMode and the price bounds.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no goods_type or spec_mode key, the goods read as physical and single-spec.
 */
@Serializable
data class MerchantGoods(
    val id: Long = 0,
    @SerialName("category_id") val categoryId: Long = 0,
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    val images: List<String> = emptyList(),
    @SerialName("goods_type") val goodsType: String = "physical",
    @SerialName("virtual_deliver_mode") val virtualDeliverMode: String = "",
    @SerialName("spec_mode") val specMode: String = "single",
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("free_shipping_threshold_cents") val freeShippingThresholdCents: Long = 0,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    @SerialName("sold_count") val soldCount: Long = 0,
    @SerialName("rating_avg_x10") val ratingAvgX10: Int = 0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    val status: Int = 0,
    val sort: Int = 0,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = "",
    @SerialName("min_price_cents") val minPriceCents: Long = 0,
    @SerialName("max_price_cents") val maxPriceCents: Long = 0,
    @SerialName("total_stock") val totalStock: Long = 0,
    @SerialName("sku_count") val skuCount: Long = 0,
    @SerialName("card_unused") val cardUnused: Long = 0,
    @SerialName("card_used") val cardUsed: Long = 0,
    @SerialName("card_invalid") val cardInvalid: Long = 0,
    @SerialName("detail_html") val detailHtml: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("detail_blocks") val detailBlocks: List<ShopDetailBlock> = emptyList(),
    val skus: List<MerchantSku> = emptyList()
) {
    // Only the exact string "virtual" counts; empty or other values read as non-virtual.
    val isVirtual: Boolean get() = goodsType == "virtual"
    // Only status 1 means on sale; zero, the default, does not.
    val isOnSale: Boolean get() = status == 1
    val isMultiSpec: Boolean get() = specMode == "multi"
    // The comparison is strict: min 1000 and max 1500 give true, while equal bounds give false.
    val hasPriceRange: Boolean get() = maxPriceCents > minPriceCents
}
