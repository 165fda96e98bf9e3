package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** RTC 信令透传体，callType 区分通话类型 */
@Serializable
data class RtcSignalContent(
    val roomID: String,              // 房间 ID
    val callType: String = "",       // 通话类型
    val inviterID: String = "",      // 邀请方 ID
    val action: String = "",
    val durationSec: Long = 0,               // 通话时长（秒）
    val groupID: String = "",                // 群通话用
    val groupName: String = "",              // 群通话用
    val groupFaceURL: String = "",           // 群通话用
    val inviteTimestamp: Long = 0,           // 邀请时间戳
    val platform: String = "",               // 发送方平台（可选）
)
