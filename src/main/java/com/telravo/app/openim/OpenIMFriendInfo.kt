/*
 * One friend: user ID, profile, the remark the current user gave, and how the friendship was made.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMFriendInfo(
    val userID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val remark: String = "",
    val ex: String = "",
    val createTime: Long = 0L,
    val addSource: Int = 0,
    val operatorUserID: String = ""
)
