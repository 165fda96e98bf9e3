/*
 * Reads the speaking flag on each call; runCatching swallows any exception from stop so the caller
 * carries on.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.State
import com.telravo.app.core.media.AudioPlayer

// 聊天层开始说话时,停掉还在播的开场音频。
private fun stopChatSpeech(chatSpeaking: State<Boolean>, openingPlayer: AudioPlayer) {
    if (chatSpeaking.value) {
        runCatching { openingPlayer.stop() }
    }
}
