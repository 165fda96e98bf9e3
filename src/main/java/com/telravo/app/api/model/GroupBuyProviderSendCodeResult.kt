/*
 * Holds a JSON-decoded verify code and its expires_in value.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys default to 0 and empty text.
 */
@Serializable
data class GroupBuyProviderSendCodeResult(
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("verify_code") val verifyCode: String = ""
)
