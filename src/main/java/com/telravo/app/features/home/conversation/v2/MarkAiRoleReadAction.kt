/*
 * Callback that clears an AI role conversation's unread state by passing its roleId to
 * AiRoleConversationManager.markRead.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.airole.recent.AiRoleConversationManager

internal class MarkAiRoleReadAction(
    private val roleId: String,
) : () -> Unit {
    override fun invoke() {
        AiRoleConversationManager.markRead(roleId)
    }
}
