/*
 * Plays the settled greeting audio once per URL while the page is on top, stopping chat speech
 * first, and stops the player instead when the URL is blank.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.core.media.AudioPlayer

import kotlinx.coroutines.CoroutineScope

/** 播放当前 role 的开场白（audioUrl 非空、位于顶端且未播放过同一条时）。 */
fun CoroutineScope.playGreetingIfNeeded(
    settledAudioUrl: String,
    chatModel: RoleChatSessionModel,
    openingPlayer: AudioPlayer,
    isTopNow: State<Boolean>,
    greetedUrl: MutableState<String>,
) {
    // 无开场白音频：停止播放器
    if (settledAudioUrl.isBlank()) {
        runCatching { openingPlayer.stop() }
        return
    }
    // 不在顶端：不播放
    if (!isTopNow.value) return
    // 已播过同一条：不重复
    if (greetedUrl.value == settledAudioUrl) return
    // Recorded before play, so a failed play still counts and the same URL is not retried until
    // greetedUrl holds a different value.
    greetedUrl.value = settledAudioUrl
    // 播放前停止对话朗读
    chatModel.stopSpeaking()
    runCatching { openingPlayer.play(settledAudioUrl) }
}
