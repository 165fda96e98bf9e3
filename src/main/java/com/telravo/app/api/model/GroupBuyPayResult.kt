package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购支付请求的返回结果。 */
@Serializable
data class GroupBuyPayResult(
    @SerialName("pay_type")
    val payType: String = "",
    @SerialName("pay_payload")
    val payPayload: String = "",
    @SerialName("balance_paid")
    val balancePaid: Boolean = false
)
