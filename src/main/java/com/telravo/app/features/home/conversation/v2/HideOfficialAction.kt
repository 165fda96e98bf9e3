/*
 * Callback that asks the screen model to hide one official entry, identified by its key.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class HideOfficialAction(
    private val screenModel: ConversationListScreenModel,
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        // entry must be a ListEntry.Fixed, or this cast throws ClassCastException.
        screenModel.hideOfficial((entry as ListEntry.Fixed).key)
    }
}
