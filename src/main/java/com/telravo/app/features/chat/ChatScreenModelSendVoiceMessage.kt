/*
 * Sends a recorded voice file as a chat message. It creates an SDK sound message from the local
 * path, attaches sender extension data and appends an optimistic local entry to the message list.
 * It then suspends on the send while forwarding upload progress to that entry. On success the
 * entry is replaced by the server copy; on a null result it is marked failed, and exceptions are
 * only logged in debug builds.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

internal suspend fun ChatScreenModel.runSendVoiceMessage(localPath: String, durationSec: Long) {
    try {
        val tempID = OpenIMMessageManager.createSoundMessageFromFullPath(localPath, durationSec)
        // An empty ID means the SDK message was not created, so the function returns before
        // anything is added to the list.
        if (tempID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createSoundMessageFromFullPath 返回空 clientMsgID path=$localPath")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] createSoundMessage ok, clientMsgID=$tempID dur=${durationSec}s path=$localPath")
        }
        // Applied before suspendSendMessage, so the extension is already set when the send starts.
        OpenIMMessageManager.setMessageEx(tempID, buildSenderExtension(isGroupConversation(), peerGroupID))
        val localVoiceInfo = MessageVoiceInfo(localPath = localPath, duration = durationSec)
        // Optimistic local entry shown while the voice file uploads (sendStatus 1 = sending)
        val localMsg = MessageItemUI(
            clientMsgID = tempID,
            serverMsgID = "",
            text = "[语音]",
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            contentType = 103,
            isSelf = true,
            voiceInfo = localVoiceInfo,
            sendTime = System_currentTimeMillis(),
            status = 1,
            isRead = false,
            isGroup = isGroupConversation()
        )
        _messages.update { it + localMsg }
        // Progress percentages are routed to the local entry through tempID, the same key used to
        // replace it later.
        val sent = suspendSendMessage(tempID, MessageSendScene.VOICE) { pct ->
            updateUploadProgress(tempID, pct)
        }
        if (sent != null) {
            if (AppConfig.App.debug) {
                println("🟢 [ChatSM] sendVoice 成功 serverMsgID=${sent.serverMsgID}")
            }
            val ui = sent.toUI(currentUserID, isGroupConversation())
            // The server copy wins unless it lacks data: a blank localPath and duration 0 become
            // localPath and durationSec, and a missing voiceInfo becomes localVoiceInfo.
            val finalUi = ui.copy(
                voiceInfo = ui.voiceInfo?.copy(
                    localPath = ui.voiceInfo.localPath.ifBlank { localPath },
                    duration = ui.voiceInfo.duration.takeIf { it > 0 } ?: durationSec
                ) ?: localVoiceInfo
            )
            replaceMessage(tempID, finalUi)
        } else {
            // Mark the local entry as failed
            _messages.update { list -> list.map { if (it.clientMsgID == tempID) it.copy(status = 3) else it } }
        }
    } catch (e: Exception) {
        // Exceptions from any step are swallowed here, so the caller always returns normally.
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendVoice 异常: ${e.message}")
        }
    }
}
