/*
 * Does the same interrupt as stopSpeaking, but only when calling is true or the comment sheet is
 * open.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState

// 通话中或评论区打开时,只打断"正在说的 TTS",不导航、不断开会话。
internal fun stopSpeakingIfCalling(
    calling: Boolean,
    chatModel: RoleChatSessionModel,
    commentOpen: MutableState<Boolean>,
) {
    if (calling || commentOpen.value) {
        chatModel.stopSpeaking()
    }
}
