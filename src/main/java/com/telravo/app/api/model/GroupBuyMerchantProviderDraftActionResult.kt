/*
 * Decodes a draft action's JSON result, reading agreement_version into agreementVersion; an absent
 * status becomes 0 and an absent agreement_version an empty string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderDraftActionResult(
    val status: Int = 0,
    @SerialName("agreement_version") val agreementVersion: String = "",
)
