package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

internal fun initialEnterRefresh(
    model: ChatScreenModel,
    isInitialEnter: MutableState<Boolean>
) {
    // Only refresh on re-entry; the first entry loads the data itself
    if (!isInitialEnter.value) {
        model.refreshGroupInfoIfNeeded()
        model.refreshFriendInfoIfNeeded()
    }
    // Cleared after the check, so every later call counts as a re-entry.
    isInitialEnter.value = false
}
