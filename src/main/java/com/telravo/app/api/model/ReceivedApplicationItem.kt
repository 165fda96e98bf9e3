package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 收到的好友申请；status 1 待处理、2 已同意、3 已拒绝。
 */
@Serializable
data class ReceivedApplicationItem(
    val applyId: Long = 0,
    val userId: Long = 0,
    val fromNickname: String = "",
    val fromFaceUrl: String = "",
    val reason: String = "",
    val status: Int = 0,
    val createTime: String = ""
)
