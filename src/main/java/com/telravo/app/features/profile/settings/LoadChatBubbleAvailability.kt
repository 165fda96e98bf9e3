/*
 * Suspending wrapper; every call forwards to the screen model's chat bubble availability loader.
 */
package com.telravo.app.features.profile.settings

internal suspend fun loadChatBubbleAvailabilityOnce(screenModel: PersonalSettingsScreenModel) {
    screenModel.loadChatBubbleAvailability()
}
