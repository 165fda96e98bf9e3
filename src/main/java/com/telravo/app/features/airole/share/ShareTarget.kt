/*
 * Gives an existing conversation or a friend the same key, display name and avatar URL, so one
 * share list can handle both alike.
 */
package com.telravo.app.features.airole.share

import com.telravo.app.openim.OpenIMConversationInfo

/**
 * 分享发送目标：已有会话或好友。
 */
internal sealed class ShareTarget {
    abstract val key: String
    abstract val name: String
    abstract val faceURL: String

    data class Conversation(val conv: OpenIMConversationInfo) : ShareTarget() {
        override val key: String
            get() = conv.conversationID
        override val name: String
            get() = conv.showName.ifBlank { conv.userID }
        override val faceURL: String
            get() = conv.faceURL
    }

    data class Friend(val f: ShareFriend) : ShareTarget() {
        override val key: String
            get() = f.userID
        override val name: String
            get() = f.nickname.ifBlank { f.userID }
        override val faceURL: String
            get() = f.portrait
    }
}
