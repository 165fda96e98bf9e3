/*
 * Opens the chat session and then the history for a role, only when history is expanded, the
 * screen is on top and the id is non-blank.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun openExpandedRole(
    expandedRoleId: String,
    chatModel: RoleChatSessionModel,
    historyModel: ChatHistoryModel,
    historyExpanded: MutableState<Boolean>,
    isTopNow: State<Boolean>,
) {
    if (historyExpanded.value && isTopNow.value && expandedRoleId.isNotBlank()) {
        chatModel.open(expandedRoleId)
        historyModel.open(expandedRoleId)
    }
}
