/*
 * Holds one shop comment and its nested replies, decoded through kotlinx.serialization, with
 * SerialName mapping the snake_case keys onto the camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode as zero, empty text or an
 * empty list.
 */
@Serializable
data class ShopComment(
    val id: Long = 0,
    val rating: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    @SerialName("is_anonymous")
    val isAnonymous: Int = 0,
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("spec_name")
    val specName: String = "",
    @SerialName("create_time")
    val createTime: String = "",
    @SerialName("reply_count")
    val replyCount: Int = 0,
    val replies: List<ShopCommentReply> = emptyList()
)
