/*
 * Serializable page of merchant withdrawals, with a total count for paging.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON fields fall back to an empty first page.
 */
@Serializable
data class MerchantWithdrawPage(
    val list: List<MerchantWithdraw> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
