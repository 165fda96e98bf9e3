/*
 * Serializable record; absent fields default to empty or zero, and withdrawNo uses the JSON key
 * withdraw_no.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantWithdrawCreated(
    val id: String = "",
    @SerialName("withdraw_no")
    val withdrawNo: String = "",
    val status: Int = 0,
)
