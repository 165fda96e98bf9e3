package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 自己发出的好友申请；handleResult 0 待处理、1 已同意、2 已拒绝。
 */
@Serializable
data class SentApplicationItem(
    val applyId: Long = 0,
    val toUserId: String = "",
    val toNickname: String = "",
    val toFaceUrl: String = "",
    val reason: String = "",
    val handleResult: Int = 0,
    val createTime: String = ""
)
