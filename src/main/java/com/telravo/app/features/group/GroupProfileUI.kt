package com.telravo.app.features.group

/**
 * 群资料页 UI 状态：基本信息、前几位成员、话题与当前用户在群内的配置。
 * 配置字段与 ChatGroup 相同，取值 "Y"/"N"；memberType 为当前用户的群角色。
 */
data class GroupProfileUI(
    val groupID: String,
    val groupName: String = "",
    val faceURL: String = "",
    val memberCount: Int = 0,
    val introduction: String = "",
    val members: List<GroupProfileMember> = emptyList(),
    val notices: List<String> = emptyList(),
    val topics: List<GroupProfileTopic> = emptyList(),
    val imGroupID: String = "",
    val canViewBusinessCard: String = "",
    val configAudit: String = "",
    val configInvite: String = "",
    val memberType: String = "",
) {
    /** 成员区展示的成员（最多 4 位） */
    val activeMembers: List<GroupProfileMember> get() = members
}

/** 群话题卡片 */
data class GroupProfileTopic(
    val title: String,
    val meta: String = "",
    val pinkStyle: Boolean = false,
)
