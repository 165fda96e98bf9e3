package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 入群申请（收到的 / 自己发出的）；handleResult 0 待处理、1 已同意、2 已拒绝。
 */
@Serializable
data class GroupApplicationItem(
    val applyId: Long = 0,
    val groupId: String = "",
    val groupName: String = "",
    val groupFaceUrl: String = "",
    val fromUserId: String = "",
    val fromNickname: String = "",
    val fromFaceUrl: String = "",
    val reason: String = "",
    val handleResult: Int = 0,
    val createTime: String = ""
)
