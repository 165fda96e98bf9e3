/*
 * Defines the filter tabs for the notification list, each with the Chinese label shown to the
 * user.
 */
package com.telravo.app.features.notification

/**
 * 消息过滤类型。
 * 全部/好友申请/群组申请/点赞/评论/关注/系统通知。
 */
enum class NotificationFilter(val displayName: String) {
    ALL("全部"),
    FRIEND_REQUEST("好友申请"),
    GROUP_REQUEST("群组申请"),
    LIKE("点赞"),
    COMMENT("评论"),
    FOLLOW("关注"),
    SYSTEM("系统通知")
}
