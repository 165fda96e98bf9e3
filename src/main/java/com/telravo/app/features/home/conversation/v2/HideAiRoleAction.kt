/*
 * Callback that always passes hidden = true for its roleId to AiRoleConversationManager, so it can
 * never unhide a role.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.airole.recent.AiRoleConversationManager

/** 隐藏一条 AI 角色对话。 */
internal class HideAiRoleAction(
    private val roleId: String,
) : () -> Unit {
    override fun invoke() {
        AiRoleConversationManager.setHidden(roleId, true)
    }
}
