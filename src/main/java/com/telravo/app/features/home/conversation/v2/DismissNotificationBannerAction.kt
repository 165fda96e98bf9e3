/*
 * Wraps the screen model's notification-banner dismissal as a no-argument callback that forwards
 * each call unchanged.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationListScreenModel

private class DismissNotificationBannerAction(
    private val screenModel: ConversationListScreenModel,
) : () -> Unit {
    override fun invoke() = screenModel.dismissNotificationBanner()
}
