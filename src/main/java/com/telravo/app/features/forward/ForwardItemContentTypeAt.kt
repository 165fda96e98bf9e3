package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Content type of items[index]; an index outside items throws.
 */
private class ForwardItemContentTypeAt(private val contentType: (ConversationItemUI) -> Any?, private val items: List<ConversationItemUI>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
