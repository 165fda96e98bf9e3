package com.telravo.app.features.notification

/**
 * 轮询结果：是否有新通知、最新版本号及通知列表。
 */
data class PollData(
    val hasNew: Boolean = false,
    val latestVersion: Long = 0,
    val notifications: List<PollNotification> = emptyList()
)
