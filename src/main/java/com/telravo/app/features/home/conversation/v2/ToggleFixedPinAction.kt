/*
 * Callback that toggles the pin of a fixed row by its key; entry must be a ListEntry.Fixed or the
 * cast throws.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class ToggleFixedPinAction(
    private val screenModel: ConversationListScreenModel,
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() = screenModel.toggleFixedPin((entry as ListEntry.Fixed).key)
}
