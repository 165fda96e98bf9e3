/*
 * Holds a draft code response serialized with kotlinx; snake_case JSON keys map to properties, and
 * any absent field decodes as zero or empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderDraftCodeResult(
    @SerialName("expire_seconds") val expireSeconds: Int = 0,
    val mobile: String = "",
    @SerialName("test_code") val testCode: String = ""
)
