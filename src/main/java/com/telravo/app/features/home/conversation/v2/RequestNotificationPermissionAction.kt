/*
 * Wraps the screen model's notification-permission request as a no-argument callback that forwards
 * each call.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationListScreenModel

private class RequestNotificationPermissionAction(
    private val screenModel: ConversationListScreenModel,
) : () -> Unit {
    override fun invoke() = screenModel.requestNotificationPermission()
}
