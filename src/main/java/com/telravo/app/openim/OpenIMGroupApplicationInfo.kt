/*
 * One application to join a group: the group, the applicant, its message and how it was handled
 * (handleResult 0 pending, 1 accepted, -1 rejected).
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMGroupApplicationInfo(
    val groupID: String = "",
    val groupName: String = "",
    val groupFaceURL: String = "",
    val userID: String = "",
    val nickname: String = "",
    val userFaceURL: String = "",
    val reqMsg: String = "",
    val reqTime: Long = 0L,
    val handleResult: Int = 0,
    val handleUserID: String = "",
    val handledMsg: String = "",
    val handledTime: Long = 0L,
    val joinSource: Int = 0,
    val inviterUserID: String = "",
    val ex: String = ""
)
