/*
 * Holds an auth token, its expiry from JSON key "expire_at", and optional provider, account and
 * region objects; absent keys decode to empty, zero or null defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderAuthData(
    val token: String = "",
    @SerialName("expire_at") val expireAt: Long = 0,
    val provider: GroupBuyProviderInfo? = null,
    val account: GroupBuyProviderAccountSummary? = null,
    val region: GroupBuyProviderRegionInfo? = null,
)
