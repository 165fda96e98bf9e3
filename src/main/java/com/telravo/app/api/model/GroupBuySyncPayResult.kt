package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 同步支付结果 */
@Serializable
data class GroupBuySyncPayResult(
    val paid: Boolean = false,
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("pay_time") val payTime: String = "",
)
