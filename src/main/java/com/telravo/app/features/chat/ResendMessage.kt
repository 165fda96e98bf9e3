/*
 * Rebuilds a failed chat item as a new SDK message and sends it again. The new message is created
 * by contentType, and its returned ID becomes the clientMsgID for every later step. The old item
 * is then dropped from _messages and local storage, and an optimistic copy with status 1 is
 * appended. suspendSendMessage sends it, and the copy is then swapped for the server version or
 * marked 3. Unsupported or incomplete items return before the list is touched, so the old item
 * stays visible.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager

import kotlin.collections.plus

import kotlinx.coroutines.flow.update

suspend fun ChatScreenModel.resendMessage(item: MessageItemUI) {
// Stays null until the optimistic copy is appended, so the catch block marks nothing failed when
// creation or deletion throws.
var resendClientMsgID: String? = null
try {
val createdMessage: String = when (item.contentType) {
    101, 106 -> {
        // Both 101 and 106 are rebuilt as text, keeping @-mentions only when atUserList has
        // entries.
        if (item.atUserList.isNotEmpty()) {
            OpenIMMessageManager.createTextAtMessage(item.text, item.atUserList, "")
        } else {
            OpenIMMessageManager.createTextMessage(item.text)
        }
    }
    // 图片
    102 -> {
        // Images can only be recreated from the local file, so a missing path aborts the resend
        // with the old item untouched.
        val localPath = item.pictureInfo?.localPath.orEmpty()
        if (localPath.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] 图片消息重发忽略：localPath 为空")
            }
            return
        }
        OpenIMMessageManager.createImageMessageFromFullPath(localPath)
    }
    // 表情
    115 -> {
        if (item.text.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] 表情消息重发忽略：text 为空")
            }
            return
        }
        OpenIMMessageManager.createCustomMessage(item.text, "", "[表情包]")
    }
    // 红包
    205 -> {
        AppToast.show("红包消息不支持重试，请重新发送")
        return
    }
    else -> {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] 暂不支持这个类型的消息重发 contentType=${item.contentType}")
        }
        return
    }
}
// Removal comes before appending because the new copy has a different clientMsgID and would
// otherwise sit beside the old item; with the fresh sendTime it lands at the end of the list.
_messages.update { list ->
list.filterNot { it.clientMsgID == item.clientMsgID }
}
// The empty callback means a failed local deletion goes unnoticed and does not stop the resend.
OpenIMMessageManager.deleteMessageFromLocalStorage(conversationID, item.clientMsgID, ResendMessageCallback())
OpenIMMessageManager.setMessageEx(createdMessage, buildSenderExtension(isGroupConversation(), peerGroupID)) // 重发消息需要重新加 ex
val resendMessageLocalTimestamp = System_currentTimeMillis()
val optimisticMessage = item.copy(
clientMsgID = createdMessage,
sendTime = resendMessageLocalTimestamp,
status = 1, // 发送中
uploadProgress = 0
)
_messages.update { list -> list + optimisticMessage }
resendClientMsgID = createdMessage
// Only 101 maps to TEXT, so a 106 item is sent as UNKNOWN and passes no textForMembership.
val scene = when (item.contentType) {
    101 -> MessageSendScene.TEXT
    102 -> MessageSendScene.IMAGE
    115 -> MessageSendScene.EMOJI_URL
    else -> MessageSendScene.UNKNOWN
}
val sent = suspendSendMessage(
clientMsgID = createdMessage,
scene = scene,
textForMembership = if (scene == MessageSendScene.TEXT) item.text else null,
onProgress = { progress ->
if (item.contentType == 102) {
updateUploadProgress(createdMessage, progress)
}
}
)
if (sent != null) {
if (AppConfig.App.debug) {
println("🟢 [ChatSM] resendMessage 成功 serverMsgID=${sent.serverMsgID}")
}
val toUiMessageItemUI = sent.toUI(currentUserID, isGroupConversation())
// For 102, the server's picture info keeps the original localPath, or a bare info holding only
// that path is used when the server gives none. For 115, a blank server emojiUrl falls back to the
// old item's.
val updated = when (item.contentType) {
    102 -> {
        val keepLocalPath = item.pictureInfo?.localPath.orEmpty()
        val serverPic = toUiMessageItemUI.pictureInfo
        val mergedPic = serverPic?.copy(localPath = keepLocalPath)
            ?: MessagePictureInfo(localPath = keepLocalPath)
        toUiMessageItemUI.copy(pictureInfo = mergedPic)
    }
    115 -> {
        if (toUiMessageItemUI.emojiUrl.isBlank()) {
            toUiMessageItemUI.copy(emojiUrl = item.emojiUrl)
        } else {
            toUiMessageItemUI
        }
    }
    else -> toUiMessageItemUI
}
replaceMessage(createdMessage, updated)
} else {
// A null result leaves the copy in the list marked 3, so it can be resent again.
_messages.update { list ->
list.map {
if (it.clientMsgID == createdMessage) {
it.copy(status = 3) // 发送失败
} else {
it
}
}
}
}
} catch (e: Exception) {
// Exceptions are logged. An item already appended is marked failed (3).
if (AppConfig.App.debug) {
println("🟡 [ChatSM] 重发异常: ${e.message}")
}
val failedID = resendClientMsgID
if (failedID != null) {
_messages.update { list ->
list.map {
if (it.clientMsgID == failedID) {
it.copy(status = 3) // 发送失败
} else {
it
}
}
}
}
}
}
