/*
 * Defines the handling states that a notification item can carry.
 */
package com.telravo.app.features.notification

/**
 * 通知状态
 */
enum class NotificationStatus {
    PENDING,   // 待处理
    ACCEPTED,
    REJECTED,
    EXPIRED
}
