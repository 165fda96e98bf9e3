/*
 * Bank settlement account record for JSON decoding and encoding; three fields map to snake_case
 * keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so decoding succeeds when any of the four keys is
 * absent.
 */
@Serializable
data class GroupBuyProviderSettlementAccount(
    @SerialName("bank_name") val bankName: String = "",
    val branch: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no") val accountNo: String = "",
)
