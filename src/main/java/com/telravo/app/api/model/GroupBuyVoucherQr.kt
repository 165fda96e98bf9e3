/*
 * Deserialized voucher QR payload; absent fields fall back to defaults, refreshAfter to 50.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucherQr(
    val token: String = "",
    val code: String = "",
    @SerialName("expire_at") val expireAt: Long = 0,
    @SerialName("refresh_after") val refreshAfter: Int = 50,
)
