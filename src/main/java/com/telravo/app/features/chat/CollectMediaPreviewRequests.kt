/*
 * Passes every value of MediaPreviewController.state to MediaPreviewDismissCollector. The return
 * type Nothing means this never returns normally and ends only when its coroutine is cancelled or
 * fails.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.State

import com.telravo.app.core.ui.KeyboardDismisser
import com.telravo.app.features.chat.preview.MediaPreviewController

internal suspend fun collectMediaPreviewRequests(
    keyboardDismisser: KeyboardDismisser,
    sceneIsTopNowState: State<Boolean>
): Nothing {
    MediaPreviewController.state.collect(
        MediaPreviewDismissCollector(
            keyboardDismisser = keyboardDismisser,
            sceneIsTopNowState = sceneIsTopNowState
        )
    )
}
