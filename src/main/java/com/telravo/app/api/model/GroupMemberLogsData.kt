package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 群成员变动记录分页 */
@Serializable
data class GroupMemberLogsData(
    val list: List<GroupMemberLogItem> = emptyList(),
    val total: Int = 0,
)
