/*
 * Closes the local panel when a close is requested, then calls
 * MiniProgramPanelState.consumeCloseRequest; with no request pending it does nothing.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.features.miniprogram.MiniProgramPanelState

suspend fun closePanelEffect(closePanelRequested: State<Boolean>, panelOpen: MutableState<Boolean>) {
    if (closePanelRequested.value) {
        panelOpen.value = false
        MiniProgramPanelState.consumeCloseRequest()
    }
}
