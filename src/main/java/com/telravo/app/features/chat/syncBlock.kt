/*
 * Pushes a block or unblock of the chat peer to the backend.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.api.FriendApi

/**
 * 同步拉黑/解黑
 */
suspend fun syncBlock(
    isBlocked: Boolean,
    screen: ChatDetailScreen,
    isBlockedState: MutableState<Boolean>
) {
    try {
        if (isBlocked) {
            FriendApi.addBlack(screen.peerUserID)
        } else {
            FriendApi.removeBlack(screen.peerUserID)
        }
    } catch (_: Exception) {
        // Rolls back on failure: for example, isBlocked = true that throws sets the state back to
        // false.
        isBlockedState.value = !isBlocked
    }
}
