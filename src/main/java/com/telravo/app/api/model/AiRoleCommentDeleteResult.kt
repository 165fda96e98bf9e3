/*
 * Comment deletion outcome with a success flag, code, message, and comment count.
 */
package com.telravo.app.api.model

data class AiRoleCommentDeleteResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val commentCount: Int = 0,
)
