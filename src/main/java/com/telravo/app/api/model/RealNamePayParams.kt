package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 实名订单支付参数。
 */
@Serializable
data class RealNamePayParams(
    /** 我方订单号。 */
    @SerialName("merchant_order_no")
    val merchantOrderNo: String = "",

    @SerialName("amount_cents")
    val amountCents: Long = 0,

    @SerialName("pay_method") val payMethod: String = "",

    /** 支付载荷。 */
    @SerialName("pay_payload") val payPayload: String = ""
)
