package com.telravo.app.features.notification

/**
 * Notification type
 */
enum class NotificationType {
    /**
     * GROUP_INVITATION and COMMENT_LIKE have no NotificationFilter entry of their own.
     */
    FRIEND_REQUEST,        // 好友申请
    GROUP_REQUEST,         // 进群申请
    GROUP_INVITATION,      // 加群邀请
    SYSTEM_NOTIFICATION,   // 系统通知
    LIKE,                  // 点赞
    COMMENT,               // 评论
    COMMENT_LIKE,          // 评论点赞
    FOLLOW                 // 关注
}
