/*
 * Decodes one page of provider drafts plus paging metadata from JSON.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderDraftList(
    val list: List<GroupBuyProviderDraft> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
) {
    /**
     * Page 2 of size 15 covers 30 items, so a total of 31 means more remain.
     */
    val hasMore: Boolean get() = page.toLong() * pageSize < total
}
