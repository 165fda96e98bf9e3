/*
 * Callback that passes a fixed entry's kind, not its key, to
 * ConversationListScreenV2.markOfficialServiceRead.
 */
package com.telravo.app.features.home.conversation.v2

/**
 * Fixed：把该入口标为已读。
 */
internal class MarkOfficialReadAction(
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.markOfficialServiceRead((entry as ListEntry.Fixed).kind)
    }
}
