/*
 * Orders conversations newest first by latestMsgSendTime; comparing b against a reverses the
 * natural ascending order.
 */
package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/** 会话按 latestMsgSendTime 从新到旧 */
internal object ConversationLatestSendTimeDescending : Comparator<ConversationItemUI> {
    override fun compare(a: ConversationItemUI, b: ConversationItemUI): Int =
        b.latestMsgSendTime.compareTo(a.latestMsgSendTime)
}
