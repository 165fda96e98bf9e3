/*
 * Holds the decoded outcome of a provider action; absent keys default to empty strings and status
 * zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderActionResult(
    val id: String = "",
    val status: Int = 0,
    @SerialName("agreement_version")
    val agreementVersion: String = "",
)
