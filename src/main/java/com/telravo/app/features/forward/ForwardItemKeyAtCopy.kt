package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Maps lazy-list index p1 to the key of items[p1]; the index must be in range.
 */
private class ForwardItemKeyAtCopy(private val key: (ConversationItemUI) -> Any, private val items: List<ConversationItemUI>) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
