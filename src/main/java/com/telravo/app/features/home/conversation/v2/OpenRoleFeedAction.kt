/*
 * Tapping an AI role row opens that role's feed through AppNavigator, using the card from the
 * entry's conversation.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.features.airole.recent.AiRoleConversationManager

/**
 * AiRole 点击：清零未读，跳角色动态页。
 */
internal class OpenRoleFeedAction(
    private val roleId: String,
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        AiRoleConversationManager.markRead(roleId)
        // Read is marked before the push. entry must be a ListEntry.AiRole, and only its conv.card
        // reaches RoleFeedScreen.
        AppNavigator.push(RoleFeedScreen(card = (entry as ListEntry.AiRole).conv.card))
    }
}
