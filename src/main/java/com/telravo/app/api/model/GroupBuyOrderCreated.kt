/*
 * Decoded reply for a newly created group-buy order; absent JSON fields default to empty strings
 * or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyOrderCreated(
    @SerialName("order_id") val orderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("expire_time") val expireTime: String = ""
)
