/*
 * Models one comment on an AI role decoded from JSON, mapping snake_case keys and defaulting any
 * missing one; derived getters classify root comments and pick a reply target name.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiRoleComment(
    val id: String = "",
    @SerialName("role_id") val roleId: String = "",
    @SerialName("user_id") val userId: String = "",
    val user: AiRoleCommentUser = AiRoleCommentUser(),
    val content: String = "",
    @SerialName("parent_id") val parentId: String = "0",
    @SerialName("reply_user_id") val replyUserId: String = "0",
    @SerialName("reply_user") val replyUser: AiRoleCommentUser = AiRoleCommentUser(),
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
    @SerialName("reply_count") val replyCount: Int = 0,
    @SerialName("preview_replies") val previewReplies: List<AiRoleComment> = emptyList(),
    @SerialName("create_time") val createTime: String = "",
) {
    /**
     * A blank or non-numeric parentId also counts as root, through the 0 fallback.
     */
    val isRoot: Boolean
        get() = parentIdValue == 0L

    /**
     * Example: "42" gives 42, while "abc" gives 0.
     */
    val parentIdValue: Long
        get() = parentId.toLongOrNull() ?: 0L

    /**
     * Empty if the reply user doesn't exist or is the commenter themself.
     */
    val replyToName: String
        get() = if (replyUser.exists && replyUserId != userId) replyUser.displayName else ""
}
