/*
 * Listener whose onError discards the message, while other callbacks keep the interface defaults.
 */
package com.telravo.app.features.airole.feed

import com.telravo.app.core.media.AudioPlayerListener

/** 开场白播放器监听：忽略错误，其余回调使用默认实现。 */
class OpeningPlayerListener : AudioPlayerListener {
    override fun onError(message: String) {}
}
