/*
 * Requests microphone permission and turns the caller's voice-mode state on only if it is granted.
 * A denial leaves the state unchanged and shows a toast.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.MutableState
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast

suspend fun requestVoiceModePermission(
    isVoiceMode: MutableState<Boolean>,
) {
    val granted = PermissionManager.request(PermissionType.MICROPHONE)
    if (granted) {
        isVoiceMode.value = true
    } else {
        AppToast.show("需要麦克风权限才可以发语音消息")
    }
}
