/*
 * Saves the chat model's draft when the Compose effect holding this result is disposed.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.DisposableEffectResult

internal class DraftSaveDisposable(
    private val model: ChatScreenModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.saveDraft()
    }
}
