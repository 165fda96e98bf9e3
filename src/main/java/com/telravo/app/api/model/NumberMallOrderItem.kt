package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 靓号订单 */
@Serializable
data class NumberMallOrderItem(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    val status: String = "",
)
