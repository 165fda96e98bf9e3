package com.telravo.app.features.contacts.group

/**
 * GroupItemUI —— 群列表条目 view-state。
 */
data class GroupItemUI(
    val groupID: String,
    val groupName: String,
    val faceURL: String,
    val memberCount: Int,
    val section: String,
    // VIP 字段
    val openimGroupId: String = "",
    val ownerIsVip: Boolean = false,
    // 靓号
    val isPrettyNumber: Boolean = false,
    val groupNo: String = "",
)
