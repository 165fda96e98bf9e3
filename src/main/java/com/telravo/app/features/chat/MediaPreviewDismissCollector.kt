/*
 * Dismisses the keyboard when a media preview request arrives.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.State

import com.telravo.app.core.ui.KeyboardDismisser
import com.telravo.app.features.chat.preview.MediaPreviewRequest

import kotlinx.coroutines.flow.FlowCollector

internal class MediaPreviewDismissCollector(
    private val keyboardDismisser: KeyboardDismisser,
    private val sceneIsTopNowState: State<Boolean>
) : FlowCollector<MediaPreviewRequest?> {
    override suspend fun emit(value: MediaPreviewRequest?) {
        // A null value means no preview is requested. Requests that arrive while this scene is not
        // on top leave the keyboard alone.
        if (value != null && sceneIsTopNowState.value) {
            keyboardDismisser.dismiss()
        }
    }
}
