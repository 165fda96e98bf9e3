/*
 * Paged notices; hasMore judges by page numbers the caller supplies rather than by the decoded
 * page fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分页站内通知 */
@Serializable
data class ShopNoticePage(
    val list: List<ShopNotice> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20,
) {
    /**
     * The parameters shadow the fields: hasMore(3, 20) with total 55 gives 60 < 55, which is
     * false.
     */
    fun hasMore(page: Int, pageSize: Int): Boolean = page.toLong() * pageSize < total
}
