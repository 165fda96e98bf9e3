/*
 * Carries a voucher transfer result with the same four fields and JSON key names as
 * GroupBuyVoucherTransfer.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as empty strings.
 */
@Serializable
data class GroupBuyVoucherTransferResult(
    @SerialName("gift_id") val giftId: String = "",
    val code: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    @SerialName("share_text") val shareText: String = ""
)
