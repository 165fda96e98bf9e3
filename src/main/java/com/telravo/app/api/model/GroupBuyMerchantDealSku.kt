package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// 商户团购 deal 的 SKU。
@Serializable
data class GroupBuyMerchantDealSku(
    val id: String = "",
    @SerialName("sku_code") val skuCode: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("sale_price_cents") val salePriceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    val stock: Int = 0,
    @SerialName("locked_stock") val lockedStock: Int = 0,
    @SerialName("sold_count") val soldCount: Int = 0,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    @SerialName("total_uses") val totalUses: Int = 1,
    @SerialName("face_value_cents") val faceValueCents: Long = 0,
    @SerialName("threshold_cents") val thresholdCents: Long = 0,
    val status: Int = 1,
    val sort: Int = 0
)
