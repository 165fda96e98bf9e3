/*
 * Keeps the panel's open flag and a pending close request as shared Compose state. requestClose
 * sets the request only while the panel is open, and consumeCloseRequest clears it once it has
 * been handled.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * 小程序面板的全局开关状态。
 */
object MiniProgramPanelState {
    private val _open = mutableStateOf(false)
    val open: State<Boolean> = _open

    private val _closeRequested = mutableStateOf(false)
    val closeRequested: State<Boolean> = _closeRequested

    fun setOpen(open: Boolean) {
        _open.value = open
        // Closing clears any leftover request, so a reopened panel never starts with a close
        // already pending.
        if (!open) _closeRequested.value = false
    }

    /** 请求关闭小程序面板；面板未打开时忽略。 */
    fun requestClose() {
        if (_open.value) {
            _closeRequested.value = true
        }
    }

    fun consumeCloseRequest() {
        _closeRequested.value = false
    }
}
