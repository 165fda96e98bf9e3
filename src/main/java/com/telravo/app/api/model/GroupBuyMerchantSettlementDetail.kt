/*
 * Bundles one optional settlement with its detail rows and an integer total.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * A missing key decodes as a null settlement, no rows or a total of zero.
 */
@Serializable
data class GroupBuyMerchantSettlementDetail(
    val settlement: GroupBuyMerchantSettlement? = null,
    val details: List<GroupBuyMerchantSettlementDetailRow> = emptyList(),
    val total: Int = 0
)
