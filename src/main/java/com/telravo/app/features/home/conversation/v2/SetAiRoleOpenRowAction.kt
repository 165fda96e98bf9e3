/*
 * Marks an AI role row as open by storing its stableKey in the single shared openRowKey state.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

internal class SetAiRoleOpenRowAction(
    private val entry: ListEntry,
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.setOpenRowKey(openRowKey, (entry as ListEntry.AiRole).stableKey)
    }
}
