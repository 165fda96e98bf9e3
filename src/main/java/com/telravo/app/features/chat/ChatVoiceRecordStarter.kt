/*
 * Starts a voice recording after checking for, or requesting, microphone permission. The recording
 * goes to a timestamp-named m4a file under the cache directory's im_voice folder. The file path,
 * the recording flag and the RECORDING state are written into the shared Compose states only after
 * the recorder reports success. A denied permission or a failed start shows a toast and leaves
 * those states unchanged.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.AudioRecorder
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.VoiceRecordState

class ChatVoiceRecordStarter(
    private val audioRecorder: AudioRecorder,
    private val currentVoicePathState: MutableState<String?>,
    private val isRecordingState: MutableState<Boolean>,
    private val voiceRecordStateState: MutableState<VoiceRecordState>,
) {
    suspend fun start() {
        // Because || short-circuits, the user is asked only when permission is not already
        // granted.
        val hasPermission = PermissionManager.isGranted(PermissionType.MICROPHONE) ||
            PermissionManager.request(PermissionType.MICROPHONE)
        if (!hasPermission) { AppToast.show("需要麦克风权限才能录音"); return }

        val now = currentTimeMillis()
        val cacheDir = "${FileStorage.cacheDir}/im_voice"
        // The millisecond timestamp gives each recording started at a different moment its own
        // file name.
        val path = "$cacheDir/voice_$now.m4a"
        val started = audioRecorder.start(path)
        if (!started) { AppToast.show("录音启动失败"); return }
        currentVoicePathState.value = path
        isRecordingState.value = true
        voiceRecordStateState.value = VoiceRecordState.RECORDING
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE2 [ChatScreen] " + "Voice record started → $path")
        }
    }
}
