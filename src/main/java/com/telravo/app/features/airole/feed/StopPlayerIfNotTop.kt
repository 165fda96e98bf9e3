/*
 * Stops the opening player, ignoring failures, only when isTop is false; otherwise playback is
 * left untouched.
 */
package com.telravo.app.features.airole.feed

import com.telravo.app.core.media.AudioPlayer

import kotlinx.coroutines.CoroutineScope

/** 不在顶端时停止开场白播放器。 */
fun CoroutineScope.stopPlayerIfNotTop(isTop: Boolean, openingPlayer: AudioPlayer) {
    if (!isTop) {
        runCatching { openingPlayer.stop() }
    }
}
