/*
 * Plain user profile values, each defaulting to empty or zero.
 */
package com.telravo.app.openim

data class OpenIMUserInfo(
    val userID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val ex: String = "",
    val globalRecvMsgOpt: Int = 0
)
