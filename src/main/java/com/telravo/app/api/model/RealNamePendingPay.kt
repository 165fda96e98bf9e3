package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 实名待支付订单
 */
@Serializable
data class RealNamePendingPay(
    @SerialName("order_no") val orderNo: String = "",
    val amount: Double = 0.0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("real_name_masked") val realNameMasked: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("expire_at") val expireAt: String = ""
)
