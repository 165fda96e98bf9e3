/*
 * Runs when the role feed leaves composition: it ends any live voice call, resets the call
 * manager, clears history and comment state, cancels an active recording, stops chat speech and
 * flushes impressions. No step is wrapped in runCatching, so an exception in one skips every later
 * step.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.AudioRecorder
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.aivoice.AiVoiceCallManager
import com.telravo.app.features.aivoice.AiVoiceState

/** 离开全屏流时的清理：挂断通话、重置界面状态、取消录音、停止朗读。 */
class RoleFeedDisposeCleanup(
    private val voiceRecorder: AudioRecorder,
    private val chatModel: RoleChatSessionModel,
    private val historyExpanded: MutableState<Boolean>,
    private val commentOpen: MutableState<Boolean>,
    private val commentRoleId: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // 仍在连接或通话中：自动挂断
        val voiceState = AiVoiceCallManager.state.value.state
        // Only CONNECTING and CONNECTED trigger a hangup; any other state goes straight to
        // reset().
        if (voiceState == AiVoiceState.CONNECTING || voiceState == AiVoiceState.CONNECTED) {
            if (AppConfig.App.debug) {
                println("🟢 [RoleFeed] 离开全屏流时仍在通话，自动挂断")
            }
            AiVoiceCallManager.hangup()
        }
        // reset() runs on every disposal, including when the state was neither connecting nor
        // connected.
        AiVoiceCallManager.reset()
        historyExpanded.value = false
        commentOpen.value = false
        commentRoleId.value = ""
        if (voiceRecorder.isRecording) {
            if (AppConfig.App.debug) {
                println("🟢 [RoleFeed] 离开全屏流时仍在录音，取消")
            }
            voiceRecorder.cancel()
        }
        chatModel.stopSpeaking()
        // 离开播放流页面时提交展现量
        AiRoleConversationManager.flushImpressions()
    }
}
