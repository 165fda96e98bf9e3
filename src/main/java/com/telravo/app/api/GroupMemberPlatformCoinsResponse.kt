package com.telravo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 共享组成员平台币（获取共享组成员平台币） */
@Serializable
data class GroupMemberPlatformCoinsResponse(
    @SerialName("group_id") val groupId: Long = 0L,
    @SerialName("group_name") val groupName: String = "",
    val members: List<MemberPlatformCoin> = emptyList(),
)
