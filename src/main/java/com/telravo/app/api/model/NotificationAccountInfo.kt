package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 系统通知号；appMangerLevel 3 通知管理员，4 超级管理员 */
@Serializable
data class NotificationAccountInfo(
    val userID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val appMangerLevel: Int = 0,
)
