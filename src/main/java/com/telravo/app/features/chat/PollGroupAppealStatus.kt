package com.telravo.app.features.chat

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

// Poll appeal status while the group is banned and the status is not "1"
internal suspend fun pollGroupAppealStatus(
    model: ChatScreenModel,
    isGroupBanned: State<Boolean>,
    appealStatus: State<String> ,
) {
    if (model.chatType != ChatType.GROUP) return
    // Rechecked each 10 s; stops when unbanned, status is "1", or the coroutine is cancelled.
    while (isGroupBanned.value && appealStatus.value != "1") {
        model.refreshAppealStatus(true)
        delay(10000)
    }
}
