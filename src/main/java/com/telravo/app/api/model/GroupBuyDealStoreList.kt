/*
 * Wraps stores under a "list" key, and an absent key decodes as an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyDealStoreList(
    val list: List<GroupBuyDealStore> = emptyList()
)
