/*
 * Serializable search result pairing deal and store lists; each defaults to its no-argument
 * instance when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuySearchResult(
    val deals: GroupBuyDealList = GroupBuyDealList(),
    val stores: GroupBuyStoreList = GroupBuyStoreList()
)
