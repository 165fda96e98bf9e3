/*
 * One friend application: from and to whom, its message, and how it was handled
 * (handleResult 0 pending, 1 accepted, -1 rejected).
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMFriendApplicationInfo(
    val fromUserID: String = "",
    val fromNickname: String = "",
    val fromFaceURL: String = "",
    val toUserID: String = "",
    val toNickname: String = "",
    val toFaceURL: String = "",
    val handleResult: Int = 0,
    val reqMsg: String = "",
    val createTime: Long = 0L,
    val handlerUserID: String = "",
    val handleMsg: String = "",
    val handleTime: Long = 0L,
    val ex: String = ""
)
