package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 靓号下单结果：余额支付时 status 直接为 paid，否则用 pay_payload 拉起支付 */
@Serializable
data class NumberMallOrderResponse(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    val status: String = "",
    val number: String = "",
    @SerialName("pay_payload") val payPayload: String = "",
)
