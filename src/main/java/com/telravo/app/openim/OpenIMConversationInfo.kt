/*
 * One conversation of the conversation list: who it is with, how it shows, its unread count, the
 * latest message (raw message JSON), draft, pin and receive options.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMConversationInfo(
    val conversationID: String = "",
    /** 1 单聊，2/3 群聊，4 通知 */
    val conversationType: Int = 0,
    val userID: String = "",
    val groupID: String = "",
    val showName: String = "",
    val faceURL: String = "",
    /** 0 正常接收，1 不接收，2 接收但不提醒 */
    val recvMsgOpt: Int = 0,
    val unreadCount: Long = 0L,
    /** 0 无，1 @我，2 @所有人，3 两者皆有 */
    val groupAtType: Int = 0,
    val latestMsg: String = "",
    val latestMsgSendTime: Long = 0L,
    val draftText: String = "",
    val draftTextTime: Long = 0L,
    val isPinned: Boolean = false,
    val isPrivateChat: Boolean = false,
    val isNotInGroup: Boolean = false,
    val ex: String = ""
)
