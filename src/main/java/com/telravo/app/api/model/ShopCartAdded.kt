package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 加入购物车成功响应 */
@Serializable
data class ShopCartAdded(
    @SerialName("sku_id") val skuId: Long = 0,
)
