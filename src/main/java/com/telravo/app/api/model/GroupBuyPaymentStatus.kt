package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购订单的支付状态。 */
@Serializable
data class GroupBuyPaymentStatus(
    val paid: Boolean = false,
    val status: Int = 0,
    @SerialName("status_text")
    val statusText: String = "",
    @SerialName("pay_time")
    val payTime: String = ""
)
