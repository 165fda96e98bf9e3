/*
 * One page of comments with a success flag, a more-pages flag, and a total count.
 */
package com.telravo.app.api.model

data class AiRoleCommentPage(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val list: List<AiRoleComment> = emptyList(),
    val hasMore: Boolean = false,
    val total: Long = 0,
)
