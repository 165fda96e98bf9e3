package com.telravo.app.features.profile.mine

/**
 * 金币套餐。
 */
data class CoinPackage(
    val id: String,
    val coins: Int,
    val priceYuan: Double,
    val appleProductId: String = "",
)
