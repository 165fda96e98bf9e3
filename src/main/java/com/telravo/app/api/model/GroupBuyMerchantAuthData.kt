/*
 * Holds a decoded merchant sign-in payload; every field has a default, so absent JSON keys decode
 * without error.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantAuthData(
    val token: String = "",
    @SerialName("expire_at") val expireAt: Long = 0L,
    val merchant: GroupBuyMerchantInfo? = null,
    val account: GroupBuyMerchantAccountSummary? = null,
)
