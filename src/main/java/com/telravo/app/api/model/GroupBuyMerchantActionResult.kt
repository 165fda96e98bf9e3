/*
 * Decoded JSON result holding identifiers, a numeric status with its text, and a failure reason.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults, empty strings or status zero.
 */
@Serializable
data class GroupBuyMerchantActionResult(
    val id: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("fail_reason") val failReason: String = "",
    @SerialName("verify_id") val verifyId: String = "",
)
