/*
 * Like interaction outcome: success flag, server code and message, and the updated like state.
 */
package com.telravo.app.api.model

data class AiRoleInteractResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    /** 最新点赞数。 */
    val likeCount: Int = 0,
    /** 是否已点赞。 */
    val isLiked: Boolean = false
)
