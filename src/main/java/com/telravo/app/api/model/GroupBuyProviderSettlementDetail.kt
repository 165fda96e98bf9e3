/*
 * Pairs an optional settlement with its items; absent keys decode as null and an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderSettlementDetail(
    val settlement: GroupBuyProviderSettlement? = null,
    val list: List<GroupBuyProviderSettlementItem> = emptyList()
)
