/*
 * Describes one settlement-account change record decoded with kotlinx.serialization, mapping
 * snake_case JSON keys onto properties; since every property has a default, keys missing from the
 * payload decode to empty strings, zero or null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only reviewTime and createTime are nullable, so callers must null-check them, while absent text
 * fields arrive as empty strings instead.
 */
@Serializable
data class GroupBuyProviderSettlementChange(
    val id: String = "",
    @SerialName("bank_name") val bankName: String = "",
    val branch: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no_masked") val accountNoMasked: String = "",
    val remark: String = "",
    val status: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("review_time") val reviewTime: String? = null,
    @SerialName("create_time") val createTime: String? = null,
)
