package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Maps index p1 to the content type of items[p1]; the index must be in range.
 */
private class ForwardItemContentTypeAtCopy(private val contentType: (ConversationItemUI) -> Any?, private val items: List<ConversationItemUI>) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
