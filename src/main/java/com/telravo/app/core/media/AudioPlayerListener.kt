/*
 * Playback callbacks from AudioPlayer. Every method has an empty default, so implementers override
 * only the events they need.
 */
package com.telravo.app.core.media

interface AudioPlayerListener {
    fun onStarted(durationMs: Long) {}
    fun onProgress(positionMs: Long, durationMs: Long) {}
    fun onCompleted() {}
    fun onError(message: String) {}
}
