/*
 * Decodes a provider summary from JSON, reading provider_no into providerNo; any absent field
 * becomes an empty string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderBrief(
    val id: String = "",
    @SerialName("provider_no") val providerNo: String = "",
    val name: String = "",
)
