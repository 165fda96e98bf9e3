/*
 * Models one circle comment as decoded from JSON by kotlinx.serialization, mapping snake_case keys
 * to camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes without error. parentId and replyUserId
 * default to "0" rather than empty, and previewReplies nests this same type.
 */
@Serializable
data class CircleCommentItem(
    val id: String = "",
    @SerialName("post_id") val postId: String = "",
    @SerialName("user_id") val userId: String = "",
    val user: CircleUser = CircleUser(),
    val content: String = "",
    val images: List<String> = emptyList(),
    @SerialName("parent_id") val parentId: String = "0",
    @SerialName("reply_user_id") val replyUserId: String = "0",
    @SerialName("reply_user") val replyUser: CircleUser? = null,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("reply_count") val replyCount: Int = 0,
    @SerialName("preview_replies") val previewReplies: List<CircleCommentItem> = emptyList(),
    val status: String = "approved",
)
