/*
 * Store links plus a total count; fields missing from the JSON decode to an empty list and 0.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreLinkList(
    val list: List<GroupBuyMerchantStoreLink> = emptyList(),
    val total: Long = 0
)
