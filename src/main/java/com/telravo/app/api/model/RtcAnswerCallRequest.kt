package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 接听请求
 */
@Serializable
data class RtcAnswerCallRequest(
    val roomID: String,
    val userID: String,
    val platform: String = "",
    val deviceID: String = "",
)
