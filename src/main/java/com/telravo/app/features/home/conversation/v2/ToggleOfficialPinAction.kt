/*
 * Callback that has the screen model toggle a fixed entry's pin by its key alone, without passing
 * the current pinned state.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class ToggleOfficialPinAction(
    private val screenModel: ConversationListScreenModel,
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        screenModel.toggleOfficialPin((entry as ListEntry.Fixed).key)
    }
}
