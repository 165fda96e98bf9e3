/*
 * One group: its ID, name, notice, introduction, avatar, owner, member count and status.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMGroupInfo(
    val groupID: String = "",
    val groupName: String = "",
    val notification: String = "",
    val introduction: String = "",
    val faceURL: String = "",
    val ownerUserID: String = "",
    val createTime: Long = 0L,
    val memberCount: Int = 0,
    /** 0 正常，2 已解散，3 全员禁言 */
    val status: Int = 0,
    val creatorUserID: String = "",
    val groupType: Int = 0,
    val ex: String = ""
)
