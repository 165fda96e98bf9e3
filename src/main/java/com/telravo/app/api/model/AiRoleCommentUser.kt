/*
 * Comment author decoded from JSON, with every missing field defaulting to an empty string and two
 * derived views for display and existence.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 评论区用户（可能为空，代表已注销） */
@Serializable
data class AiRoleCommentUser(
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
    val portrait: String = "",
) {
    val displayName: String get() = nickname.ifBlank { "用户已注销" }
    /**
     * A blank id and the literal "0" both count as a missing account.
     */
    val exists: Boolean get() = userId.isNotBlank() && userId != "0"
}
