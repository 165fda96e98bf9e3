/*
 * Holds one merchant order's summary, decoded by kotlinx.serialization with snake_case JSON keys
 * mapped to these properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to the defaults; only paidAt can be null.
 */
@Serializable
data class MerchantOrderParent(
    val id: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    val status: String = "",
    @SerialName("pay_type") val payType: String = "",
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("user_remark") val userRemark: String = "",
    @SerialName("create_time") val createTime: String = "",
)
