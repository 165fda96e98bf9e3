package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState
import com.telravo.app.features.miniprogram.MiniProgramPanelState

fun syncPanelOpen(panelOpen: MutableState<Boolean>) {
    // Mirror the local panel state into MiniProgramPanelState
    MiniProgramPanelState.setOpen(panelOpen.value)
}
