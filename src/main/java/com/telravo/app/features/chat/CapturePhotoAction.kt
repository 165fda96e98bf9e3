/*
 * Runs the caller's suspend photo-capture action and returns once it finishes.
 */
package com.telravo.app.features.chat

/**
 * 调用外部传入的 `capturePhoto`。
 */
internal suspend fun runCapturePhoto(capturePhoto: suspend () -> Unit) {
    capturePhoto()
}
