/*
 * On disposal, stops the opening player and then detaches its listener, with each call in its own
 * runCatching so a failing stop still lets the listener be cleared.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.telravo.app.core.media.AudioPlayer

/**
 * 开场白播放器：离开组合时停止播放并清除监听。
 */
class StopOpeningPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val openingPlayer: AudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { openingPlayer.stop() }
        runCatching { openingPlayer.setListener(null) }
    }
}
