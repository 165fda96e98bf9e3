package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 接听响应
 */
@Serializable
data class RtcAnswerCallResponse(
    val token: String = "",
    val roomID: String = "",
    val wsURL: String = "",
)
