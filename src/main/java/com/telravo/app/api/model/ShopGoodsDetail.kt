/*
 * Describes one shop goods item decoded with kotlinx.serialization, with snake_case JSON keys
 * mapped to Kotlin properties and a default on every field so absent keys still decode. Derived
 * getters recompute from the decoded values on each access and store nothing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopGoodsDetail(
    val id: Long = 0,
    val merchant: ShopMerchantBrief = ShopMerchantBrief(),
    @SerialName("category_id") val categoryId: Long = 0,
    @SerialName("category_name") val categoryName: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    val images: List<String> = emptyList(),
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("goods_type") val goodsType: String = "physical",
    @SerialName("virtual_deliver_mode") val virtualDeliverMode: String = "",
    @SerialName("spec_mode") val specMode: String = "single",
    @SerialName("spec_groups") val specGroups: List<ShopSpecGroup> = emptyList(),
    val skus: List<ShopSku> = emptyList(),
    @SerialName("detail_blocks") val detailBlocks: List<ShopDetailBlock> = emptyList(),
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("free_shipping_threshold_cents") val freeShippingThresholdCents: Long = 0,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    val soldCount: Long = 0,
    @SerialName("rating_avg_x10") val ratingAvgX10: Int = 0,
    @SerialName("rating_count") val ratingCount: Int = 0,
) {
    /**
     * Only the exact lowercase "virtual" matches, so the default "physical", an empty string or
     * "Virtual" all give false.
     */
    val isVirtual: Boolean get() = goodsType == "virtual"
    /** 轮播图：images 为空时回退到封面。 */
    val gallery: List<String> get() = images.ifEmpty { listOfNotNull(cover.takeIf { it.isNotBlank() }) }
    /** 单规格时直接取唯一 SKU。 */
    val singleSku: ShopSku? get() = skus.singleOrNull()
}
