/*
 * Serializable result holding a token with its expiry, optional merchant and account, and a link
 * id; absent keys decode to the defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreLinkSwitched(
    val token: String = "",
    @SerialName("expire_at")
    val expireAt: Long = 0L,
    val merchant: GroupBuyMerchantInfo? = null,
    val account: GroupBuyMerchantAccountSummary? = null,
    @SerialName("link_id")
    val linkId: String = "",
)
