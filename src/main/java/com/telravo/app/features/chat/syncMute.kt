/*
 * Sends the peer's do-not-disturb flag to the backend as "Y" or "N".
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.api.FriendApi

/**
 * 同步“消息免打扰”状态到后端
 */
suspend fun syncMute(screen: ChatDetailScreen, isMuted: Boolean, isMutedState: MutableState<Boolean>) {
    try {
        FriendApi.setDisturb(userId = screen.peerUserID, disturb = if (isMuted) "Y" else "N")
    } catch (_: Exception) {
        // Reverts the toggle to its previous value if the request throws.
        isMutedState.value = !isMuted
    }
}
