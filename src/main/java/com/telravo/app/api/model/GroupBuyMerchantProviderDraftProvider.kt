/*
 * Holds a provider number and name serialized with kotlinx; both are read from snake_case JSON
 * keys and decode as empty strings when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderDraftProvider(
    @SerialName("provider_no") val providerNo: String = "",
    @SerialName("provider_name") val providerName: String = ""
)
