/*
 * Releases the push scene claimed under sceneKey when the Compose effect holding this result is
 * disposed.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.DisposableEffectResult
import com.telravo.app.core.notification.PushSceneTracker

internal class PushSceneDisposable(
    private val sceneKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        PushSceneTracker.release(sceneKey)
    }
}
