/*
 * Holds a group-buy voucher transfer for kotlinx serialization, mapping the snake_case JSON keys
 * to camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so JSON that lacks a key still decodes.
 */
@Serializable
data class GroupBuyVoucherTransfer(
    @SerialName("gift_id") val giftId: String = "",
    val code: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    @SerialName("share_text") val shareText: String = ""
)
