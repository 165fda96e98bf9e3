package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Maps index to the content type of items[index]; the index must be in range.
 */
private class ForwardItemContentTypeAtCopy(private val contentType: (ConversationItemUI) -> Any?, private val items: List<ConversationItemUI>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
