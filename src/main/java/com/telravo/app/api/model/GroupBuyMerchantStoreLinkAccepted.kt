/*
 * Serializable result pairing an optional link with an account summary, each null when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreLinkAccepted(
    val link: GroupBuyMerchantStoreLink? = null,
    val account: GroupBuyMerchantAccountSummary? = null,
)
