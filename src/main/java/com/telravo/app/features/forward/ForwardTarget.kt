/*
 * Wraps the two kinds of forward target behind one id, name and avatar, so selection code can
 * handle both alike. A conversation's id is its conversationID while a friend's is a userID, which
 * is why callers compare the concrete class as well as the id.
 */
package com.telravo.app.features.forward

import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * 统一的转发目标，合并「最近转发」和「联系人」。
 */
sealed class ForwardTarget {
    abstract val id: String
    abstract val showName: String
    abstract val faceURL: String

    data class Conversation(val conv: ConversationItemUI) : ForwardTarget() {
        override val id: String get() = conv.conversationID
        override val showName: String get() = conv.showName
        override val faceURL: String get() = conv.faceURL
    }

    data class Friend(val contact: ContactItemUI) : ForwardTarget() {
        override val id: String get() = contact.userID
        override val showName: String get() = contact.showName
        override val faceURL: String get() = contact.faceURL
    }
}
