/*
 * Holds one refund voucher flow record for kotlinx.serialization, mapping snake_case JSON keys
 * onto properties; each property has a default, so keys missing from the input still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only createTime is nullable and defaults to null; the other fields fall back to an empty string
 * or zero.
 */
@Serializable
data class GroupBuyMerchantRefundVoucherFlow(
    val id: String = "",
    val action: String = "",
    @SerialName("before_status") val beforeStatus: Int = 0,
    @SerialName("after_status") val afterStatus: Int = 0,
    @SerialName("used_uses") val usedUses: Int = 0,
    @SerialName("operator_type") val operatorType: Int = 0,
    val remark: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
