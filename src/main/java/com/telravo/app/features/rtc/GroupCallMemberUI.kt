package com.telravo.app.features.rtc

/**
 * 群通话成员 UI 数据.
 *
 * 表示群组界面中单个成员的布局数据。
 */
data class GroupCallMemberUI(
    val userID: String,
    val nickname: String,
    val faceURL: String,
    /** 是否为自己 */
    val isSelf: Boolean = false,
    /** 是否在说话 */
    val isSpeaking: Boolean = false,
    /** 是否静音 */
    val isMuted: Boolean = false,
    /** 是否开启摄像头 */
    val isCameraOn: Boolean = true,
    /** 是否已连接 */
    val isConnected: Boolean = false,
    /** 是否会员 */
    val isVip: Boolean = false,
    /** 是否靓号 */
    val isPrettyNumber: Boolean = false,
)
