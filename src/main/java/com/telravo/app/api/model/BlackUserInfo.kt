package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 黑名单里某条记录对应的用户信息。
 */
@Serializable
data class BlackUserInfo(
    val userID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val ex: String = "",
)
