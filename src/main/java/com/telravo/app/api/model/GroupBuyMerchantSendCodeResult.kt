/*
 * Serializable result of sending a code, carrying expires_in and verify_code; each takes its
 * default (0 or empty) when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantSendCodeResult(
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("verify_code") val verifyCode: String = "",
)
