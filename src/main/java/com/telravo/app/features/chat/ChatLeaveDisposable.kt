package com.telravo.app.features.chat

import androidx.compose.runtime.DisposableEffectResult
import com.telravo.app.core.notification.ChatScreenTracker

/** 离开聊天页时通知 [ChatScreenTracker] 离开当前会话 */
internal class ChatLeaveDisposable(
    private val screen: ChatScreen,
) : DisposableEffectResult {
    /**
     * conversationId is read at dispose time, not when the effect is created.
     */
    override fun dispose() {
        ChatScreenTracker.leave(screen.conversationId)
    }
}
