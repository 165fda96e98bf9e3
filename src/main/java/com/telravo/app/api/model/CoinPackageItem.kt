package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 荟音币充值档位 */
@Serializable
data class CoinPackageItem(
    val id: String = "",
    val coins: Int = 0,
    @SerialName("price_yuan") val priceYuan: Double = 0.0,
    @SerialName("apple_product_id") val appleProductId: String = "",
)
