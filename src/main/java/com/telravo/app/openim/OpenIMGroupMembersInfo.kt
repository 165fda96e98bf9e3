/*
 * One group member: user, group nickname and avatar, role (100 owner, 60 admin, 20 member), when and
 * how they joined, and until when they are muted (ms).
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMGroupMembersInfo(
    val groupID: String = "",
    val userID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val roleLevel: Int = 20,
    val joinTime: Long = 0L,
    val joinSource: Int = 0,
    val inviterUserID: String = "",
    val muteEndTime: Long = 0L,
    val operatorUserID: String = "",
    val ex: String = ""
)
