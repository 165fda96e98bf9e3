package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商品 SKU（规格变体）。价格字段单位为「分」。
 */
@Serializable
data class MerchantSku(
    val id: Long = 0,
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("spec_name") val specName: String = "",
    @SerialName("spec_key") val specKey: String = "",
    @SerialName("spec_image") val specImage: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    val stock: Int = 0,
    val status: Int = 1,
    // 卡密状态统计
    @SerialName("card_unused") val cardUnused: Long = 0,
    @SerialName("card_used") val cardUsed: Long = 0,
    @SerialName("card_invalid") val cardInvalid: Long = 0,
)
