/*
 * Shared callback that clears the gift badge, then pushes the gift record screen through the app
 * navigator.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.notification.NotificationBadgeManager
import com.telravo.app.features.profile.settings.GiftRecordScreen

internal object OpenGiftRecordAction : () -> Unit {
    override fun invoke() {
        NotificationBadgeManager.clearGiftBadge()
        AppNavigator.push(GiftRecordScreen())
    }
}
