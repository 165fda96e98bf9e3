package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群成员变动记录；change_type 1 入群时 join_source 为入群方式 */
@Serializable
data class GroupMemberLogItem(
    @SerialName("log_id") val logId: Long = 0,
    @SerialName("user_id") val userId: String = "",
    val nickname: String = "",
    @SerialName("face_url") val faceUrl: String = "",
    @SerialName("change_type") val changeType: Int = 0,
    @SerialName("join_source") val joinSource: Int = 0,
    @SerialName("operator_user_id") val operatorUserId: String = "",
    @SerialName("operator_name") val operatorName: String = "",
    @SerialName("inviter_user_id") val inviterUserId: String = "",
    @SerialName("inviter_name") val inviterName: String = "",
    @SerialName("create_time") val createTime: Long = 0,
)
