package com.telravo.app.features.rtc

/**
 * UI 参与者信息
 */
data class GroupCallParticipant(
    val userID: String,
    val nickname: String,
    val faceURL: String,
)
