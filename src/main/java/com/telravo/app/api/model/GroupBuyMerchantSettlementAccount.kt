/*
 * Holds a merchant's bank account for settlement, decoded from JSON with snake_case keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so a missing key still decodes.
 */
@Serializable
data class GroupBuyMerchantSettlementAccount(
    @SerialName("bank_name") val bankName: String = "",
    val branch: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no") val accountNo: String = ""
)
