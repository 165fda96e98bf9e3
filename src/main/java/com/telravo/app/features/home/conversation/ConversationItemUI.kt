package com.telravo.app.features.home.conversation

/**
 * 会话列表项 UI 模型（由 OpenIMConversationInfo.toUI 生成）。
 *
 * - formattedTime：列表展示用的时间文案；lastMessage：预览文本（草稿、@ 提示已合入）
 * - previewContent / senderName / previewTime：清空聊天记录后置空的本地预览
 * - VIP / 靓号：单聊取对端，群聊取群主 / 群
 */
data class ConversationItemUI(
    val conversationID: String,
    val conversationType: Int,
    val userID: String = "",
    val groupID: String = "",
    val showName: String = "",
    val faceURL: String = "",
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val recvMsgOpt: Int = 0,
    val formattedTime: String = "",
    val lastMessage: String = "",
    val latestMsgSendTime: Long = 0L,
    val draftText: String = "",
    val groupAtType: Int = 0,
    val ownerIsVip: Boolean = false,
    val peerIsVip: Boolean = false,
    val peerVipLevel: Long = 0L,
    val peerIsPrettyNumber: Boolean = false,
    val groupPrettyNumber: Boolean = false,
    val previewContent: String = "",
    val senderName: String = "",
    val previewTime: Long = 0L,
)
