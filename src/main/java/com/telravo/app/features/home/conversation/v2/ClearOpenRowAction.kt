/*
 * Clears the open row key through a no-argument callback by passing null to
 * ConversationListScreenV2.setOpenRowKey.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

/**
 * Each call acts on the same held state object.
 */
internal class ClearOpenRowAction(
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.setOpenRowKey(openRowKey, null)
    }
}
