/*
 * Models one decoded page of merchant settlements, together with its paging counts and a summary
 * of amount totals.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON falls back to its default, such as page 1 or page size 15.
 */
@Serializable
data class MerchantSettlementPage(
    val list: List<MerchantSettlement> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
    val summary: MerchantSettlementSummary = MerchantSettlementSummary(0, 0, 0)
)
