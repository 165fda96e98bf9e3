/*
 * DisposableEffect result that calls MiniProgramPanelState.setOpen(false) once the effect leaves
 * composition or restarts.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.DisposableEffectResult

import com.telravo.app.features.miniprogram.MiniProgramPanelState

class ClosePanelOnDispose : DisposableEffectResult {
    override fun dispose() {
        MiniProgramPanelState.setOpen(false)
    }
}
