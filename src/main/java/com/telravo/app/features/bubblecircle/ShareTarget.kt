/*
 * A share destination is either a conversation or a friend. Both expose a common key, display name
 * and avatar URL.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.openim.OpenIMConversationInfo

internal sealed class ShareTarget {
    abstract val key: String              // key：会话 ID / 好友 userID
    abstract val name: String
    abstract val faceURL: String

    data class Conversation(val conv: OpenIMConversationInfo) : ShareTarget() {
        override val key get() = conv.conversationID
        /**
         * A blank display name falls back to userID, but the key stays conversationID rather than
         * the user ID.
         */
        override val name get() = conv.showName.ifBlank { conv.userID }
        override val faceURL get() = conv.faceURL
    }

    data class Friend(val f: ShareFriend) : ShareTarget() {
        override val key get() = f.userID
        override val name get() = f.nickname.ifBlank { f.userID }
        override val faceURL get() = f.portrait
    }
}
