package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 创建后的子订单（多商户拆单）。
 */
@Serializable
data class ShopCreatedSubOrder(
    @SerialName("sub_order_id") val subOrderId: Long = 0,
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("merchant_id") val merchantId: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
)
