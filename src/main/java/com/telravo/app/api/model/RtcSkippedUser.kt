package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 发起群通话时因忙线被跳过的成员 */
@Serializable
data class RtcSkippedUser(
    val userID: String = "",
    val nickname: String = "",
)
