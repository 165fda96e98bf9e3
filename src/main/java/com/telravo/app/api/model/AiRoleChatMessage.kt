/*
 * Holds one serializable chat message: snake_case JSON keys map to properties, and a missing field
 * takes its default.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一条对话消息 */
@Serializable
data class AiRoleChatMessage(
    val id: Long = 0,
    /** 1=用户 2=AI */
    val sender: Int = 1,
    @SerialName("content_type") val contentType: Int = 1,
    val content: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("create_time") val createTime: Long = 0,
) {
    /**
     * True only when sender equals AI_ROLE_MSG_SENDER_AI; any other code, unknown ones included,
     * reads as not from AI.
     */
    val isFromAi: Boolean get() = sender == AI_ROLE_MSG_SENDER_AI
}
