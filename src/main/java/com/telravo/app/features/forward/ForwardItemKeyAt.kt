package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * index must be a valid index into items, or the lookup throws.
 */
private class ForwardItemKeyAt(private val key: (ConversationItemUI) -> Any, private val items: List<ConversationItemUI>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
