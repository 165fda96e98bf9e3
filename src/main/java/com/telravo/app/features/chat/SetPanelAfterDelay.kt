/*
 * Sets panelOnScreen to true immediately when a panel opens, but sets it to false only after a
 * wait.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// 延迟卸载：面板关闭后等待 250ms 再移除
internal suspend fun setPanelAfterDelay(isAnyPanelOpen: Boolean, panelOnScreen: MutableState<Boolean>) {
    if (isAnyPanelOpen) {
        panelOnScreen.value = true
    } else {
        // If the coroutine is cancelled during this delay, panelOnScreen keeps its true value.
        delay(250)
        panelOnScreen.value = false
    }
}
