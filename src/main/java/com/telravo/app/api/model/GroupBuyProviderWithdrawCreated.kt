/*
 * Decodes the reply to creating a withdrawal; every field defaults when the JSON omits it.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderWithdrawCreated(
    val id: String = "",
    @SerialName("withdraw_no") val withdrawNo: String = "",
    val status: Int = 0,
)
