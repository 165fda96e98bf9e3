/*
 * Like outcome with a success flag, code, message, like count, and liked state.
 */
package com.telravo.app.api.model

data class AiRoleCommentLikeResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val likeCount: Int = 0,
    val isLiked: Boolean = false,
)
