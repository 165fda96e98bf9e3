/*
 * Runs an injected suspending photo-capture callback when launched.
 */
package com.telravo.app.features.chat

class ChatCapturePhotoLauncher(
    private val capturePhoto: suspend () -> Unit,
) {
    suspend fun launch() {
        capturePhoto()
    }
}
