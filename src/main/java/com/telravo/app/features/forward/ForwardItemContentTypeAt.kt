package com.telravo.app.features.forward

import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Content type of items[p1]; an index outside items throws.
 */
private class ForwardItemContentTypeAt(private val contentType: (ConversationItemUI) -> Any?, private val items: List<ConversationItemUI>) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
