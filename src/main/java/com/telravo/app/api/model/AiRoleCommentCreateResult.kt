/*
 * Comment creation outcome: success flag, code, message, comment count, and an optional comment.
 */
package com.telravo.app.api.model

data class AiRoleCommentCreateResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val commentCount: Int = 0,
    val comment: AiRoleComment? = null,
)
