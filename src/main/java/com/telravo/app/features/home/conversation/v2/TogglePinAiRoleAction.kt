/*
 * Flips an AI role's pin by sending the opposite of conv.pinned, as read from the entry this
 * action captured.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.airole.recent.AiRoleConversationManager

internal class TogglePinAiRoleAction(
    private val roleId: String,
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        AiRoleConversationManager.setPinned(roleId, !(entry as ListEntry.AiRole).conv.pinned)
    }
}
