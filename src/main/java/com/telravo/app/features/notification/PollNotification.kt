package com.telravo.app.features.notification

/**
 * 单条通知。
 * @param version   通知版本号
 * @param type      通知类型
 * @param payload   载荷对象
 * @param createdAt 创建时间
 */
data class PollNotification(
    val version: Long = 0,
    val type: String = "",
    val payload: PollNotificationPayload? = null,
    val createdAt: String = "",
)
