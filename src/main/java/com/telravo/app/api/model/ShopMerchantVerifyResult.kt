/*
 * Carries the decoded reply of a shop merchant verification, with snake_case JSON keys mapped to
 * two fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON take these defaults, so status reads "none" and shop stays null.
 */
@Serializable
data class ShopMerchantVerifyResult(
    val token: String = "",
    @SerialName("expires_in") val expiresIn: Long = 0,
    val status: String = "none",
    @SerialName("reject_reason") val rejectReason: String = "",
    val shop: ShopMerchantBrief? = null,
)
