package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Maps lazy-list index to the key of items[index]; the index must be in range.
 */
private class ForwardItemKeyAtCopy(private val key: (ConversationItemUI) -> Any, private val items: List<ConversationItemUI>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
