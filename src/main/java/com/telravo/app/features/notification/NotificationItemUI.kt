package com.telravo.app.features.notification

/**
 * Notification item UI model
 */
data class NotificationItemUI(
    val id: String,
    val type: NotificationType,
    val nickname: String,
    val faceURL: String,
    val description: String,
    val status: NotificationStatus,
    val timestamp: Long,
    val fromUserID: String = "",
    val groupID: String = "",
    val applyId: Long = 0L,
    // VIP / 靓号标记
    val isVip: Boolean = false,
    val isPrettyNumber: Boolean = false,
    val postID: String = "",
    // 帖子内容预览
    val postPreview: String = "",
    val commentID: String = "",
    val displayTime: String = "",
    // 图片预览
    val imagePreview: String = "",
    // 来源标识（例如 "ai_role" 表示 AI 角色）
    val source: String = "",
    // AI 角色 id
    val roleID: String = "",
    // 是否为本端发送
    val isSent: Boolean = false
) {
    // 来源为 AI 角色
    val isAiRole: Boolean get() = source == "ai_role"
}
