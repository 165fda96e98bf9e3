/*
 * Decodes one page of reply records with total and paging fields; missing keys default to an empty
 * list, page 1 and page size 20.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopCommentReplyList(
    val list: List<ShopCommentReply> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20,
)
