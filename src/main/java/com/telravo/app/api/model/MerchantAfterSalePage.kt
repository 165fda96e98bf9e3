/*
 * Holds one page of merchant after-sale records from snake_case JSON, with the total count and the
 * number still pending.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as an empty first page of size 15.
 */
@Serializable
data class MerchantAfterSalePage(
    val list: List<MerchantAfterSale> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
    @SerialName("pending_count") val pendingCount: Long = 0
)
