/*
 * Carries settlement bank account details, decoded from JSON whose keys are snake_case, with
 * kotlinx.serialization.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so absent keys decode instead of failing.
 */
@Serializable
data class GroupBuyProviderSettlementCurrent(
    @SerialName("bank_name") val bankName: String = "",
    val branch: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no_masked") val accountNoMasked: String = "",
    @SerialName("update_time") val updateTime: String = ""
)
