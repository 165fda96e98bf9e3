/*
 * Marks a fixed entry's row as open by writing its key into openRowKey. entry must be a
 * ListEntry.Fixed.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

internal class SetFixedOpenRowAction(
    private val entry: ListEntry,
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.setOpenRowKey(openRowKey, (entry as ListEntry.Fixed).key)
    }
}
