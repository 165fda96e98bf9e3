/*
 * Holds the server's reply to starting an AI voice session. It carries the session and RTC room
 * credentials, the time limit and the role display fields, and reads them from snake_case JSON
 * keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks a key still decodes, giving an empty
 * string, or 0 for maxDurationSec.
 */
@Serializable
data class AiVoiceStartResponse(
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("room_id") val roomId: String = "",
    @SerialName("rtc_token") val rtcToken: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("agent_user_id") val agentUserId: String = "",
    @SerialName("max_duration_sec") val maxDurationSec: Int = 0,
    @SerialName("welcome_message") val welcomeMessage: String = "",
    @SerialName("rtc_app_id") val rtcAppId: String = "",
    // 演出角色字段
    @SerialName("role_name") val roleName: String = "",
    @SerialName("role_avatar") val roleAvatar: String = "",
    @SerialName("opening_line") val openingLine: String = "",
)
