/*
 * DisposableEffect result that calls PushSceneTracker.release("list") once the effect leaves
 * composition or restarts.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.DisposableEffectResult

import com.telravo.app.core.notification.PushSceneTracker

class ReleasePushSceneOnDispose : DisposableEffectResult {
    override fun dispose() {
        PushSceneTracker.release("list")
    }
}
