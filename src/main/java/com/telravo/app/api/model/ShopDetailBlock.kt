package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 商品详情内容块。
 */
@Serializable
data class ShopDetailBlock(
    val type: String = "",
    val text: String = "",
    val url: String = "",
)
