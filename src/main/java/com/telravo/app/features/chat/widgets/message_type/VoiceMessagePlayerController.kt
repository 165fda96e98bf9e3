/*
 * Holds one shared AudioPlayer and publishes its playback as a StateFlow, so at most one voice
 * message plays at a time. Player callbacks update that state: start and progress mark it playing,
 * while completion or error reset it to the default State. playOrToggle pauses or resumes when the
 * key matches the current one. Otherwise it stops the player, records the new key with zeroed
 * progress and starts the new source.
 */
package com.telravo.app.features.chat.widgets.message_type

import com.telravo.app.core.media.AudioPlayer
import com.telravo.app.core.media.AudioPlayerListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局语音播放控制器（同时只允许播放一条）。
 * - key：当前播放项的唯一标识
 * - playOrToggle：若为同一项则在暂停 / 继续之间切换；否则停止当前并播放新项
 */
object VoiceMessagePlayerController {
    private val player = AudioPlayer()

    data class State(
        val key: String = "",
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val isPlaying: Boolean = false
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        player.setListener(object : AudioPlayerListener {
            override fun onStarted(durationMs: Long) {
                _state.value = _state.value.copy(
                    isPlaying = true,
                    durationMs = durationMs
                )
            }

            override fun onProgress(positionMs: Long, durationMs: Long) {
                _state.value = _state.value.copy(
                    isPlaying = true,
                    positionMs = positionMs,
                    durationMs = if (durationMs > 0L) durationMs else _state.value.durationMs
                )
            }

            override fun onCompleted() {
                _state.value = State()
            }

            override fun onError(message: String) {
                _state.value = State()
            }
        })
    }

    fun playOrToggle(key: String, source: String) {
        if (source.isBlank() || key.isBlank()) return
        val current = _state.value
        if (current.key == key) {
            if (current.isPlaying) {
                player.pause()
                _state.value = current.copy(isPlaying = false)
            } else {
                player.resume()
                _state.value = current.copy(isPlaying = true)
            }
            return
        }
        player.stop()
        // The new key is stored before play, so later callbacks update this entry. isPlaying stays
        // false until onStarted or onProgress reports playback.
        _state.value = current.copy(key = key, isPlaying = false, positionMs = 0L, durationMs = 0L)
        player.play(source)
    }

    fun stop() {
        player.stop()
        _state.value = State()
    }
}
