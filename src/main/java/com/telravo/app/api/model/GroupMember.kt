package com.telravo.app.api.model

import kotlinx.serialization.SerialName

/**
 * 群成员模型
 * 对应API返回的成员数据结构
 */
@kotlinx.serialization.Serializable
data class GroupMember(
    val groupId: String = "",
    val userId: String = "",
    val userNo: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val remark: String = "",
    val gender: String = "",
    val intro: String = "",
    val memberType: String = "",
    val memberSpeak: String = "",
    val memberWhite: String = "",
    val memberRemark: String = "",
    val memberTitle: String = "",
    @SerialName("is_pretty_number")
    val isPrettyNumber: Boolean = false,
    val joinTime: Long = 0L
)
