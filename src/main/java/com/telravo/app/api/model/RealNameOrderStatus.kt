package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 实名订单状态查询响应。
 */
@Serializable
data class RealNameOrderStatus(
    @SerialName("merchant_order_no")
    val merchantOrderNo: String = "",

    val status: String = "",

    val paid: Boolean = false,

    @SerialName("amount_cents")
    val amountCents: Long = 0,

    @SerialName("pay_method")
    val payMethod: String = "",

    @SerialName("error_message")
    val errorMessage: String = ""
)
