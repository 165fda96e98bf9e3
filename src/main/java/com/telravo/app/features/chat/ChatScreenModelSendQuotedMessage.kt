/*
 * Sends a quoted reply as a custom message whose data is the encoded `QuoteMessagePayload`. Unlike
 * the location send, the optimistic bubble is added only after the SDK returns a `clientMsgID`, so
 * every list entry carries the real id from the start. `quotedClientMsgID` records whether that
 * bubble exists, which the catch block checks before it marks anything as failed. On success the
 * draft is cleared and the bubble is replaced by the converted echo.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

/**
 * 引用消息细节（自定义消息 + 负载方案）。
 *
 * 流程：
 *  1. 以 QuoteMessagePayload 生成的 data 创建自定义消息；
 *  2. 注入乐观态 quoteInfo（以便 UI 立即渲染引用气泡）；
 *  3. 调用 suspendSendMessage 真正投递；
 *  4. 成功 → 替换为回包消息；失败 → 标 sendState=3。
 */
internal suspend fun ChatScreenModel.sendQuotedMessage(
    payload: QuoteMessagePayload,
    replyText: String,
) {
    // `displayText` serves as both the bubble text and the membership text passed to
    // `suspendSendMessage`.
    val displayText = replyText
    val description = buildSenderExtension(
        isGroup = isGroupConversation,
        groupID = peerGroupID,
    )
    val nowMs = Clock.System.now().toEpochMilliseconds()
    // This stays empty until the bubble has been added, so an exception thrown earlier leaves the
    // list untouched.
    var quotedClientMsgID = ""
    try {
        // 1) 真正形成 SDK 消息对象
        val clientMsgID =
            OpenIMMessageManager.createCustomMessage(
                data = QuoteMessagePayload.encode(payload),
                extension = buildSenderExtension(isGroup = isGroupConversation, groupID = peerGroupID),
                description = description,
            )
        // An empty id returns without adding a bubble or showing a toast, and the draft is kept.
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createCustomMessage(quote) 返回空 clientMsgID")
            }
            return
        }
        AppLogger.d("ChatSM") { "createCustomMessage(quote) ok clientMsgID=$clientMsgID" }
        // After creation, the sender extension is also written onto the message through
        // `setMessageEx`.
        OpenIMMessageManager.setMessageEx(clientMsgID, buildSenderExtension(isGroup = isGroupConversation, groupID = peerGroupID))

        // 2) 乐观态气泡：sendState=1，注入 quoteInfo 字段以便立即展示引用气泡
        val optimistic =
            MessageItemUI(
                clientMsgID = clientMsgID,
                serverMsgID = "",
                contentType = 202,
                isSelf = true,
                text = displayText,
                senderNickname = _selfNickname.value,
                senderFaceUrl = _selfFaceUrl.value,
                sendTime = nowMs,
                status = 1,
                isGroup = isGroupConversation,
                quoteInfo = payload,
            )
        _messages.update { it + optimistic }
        // This is set only after the append, so the catch block can rely on the entry being
        // present.
        quotedClientMsgID = clientMsgID

        // 3) 真正走 SDK 发送流程
        val sentInfo =
            suspendSendMessage(
                clientMsgID = clientMsgID,
                scene = MessageSendScene.TEXT,
                textForMembership = displayText,
            )
        if (sentInfo != null) {
            AppLogger.d("ChatSM") { "sendQuotedMessage 成功 serverMsgID=${sentInfo.serverMsgID}" }
            // The draft is cleared only on success, so a failed send keeps the user's text.
            clearDraft()
            val converted = sentInfo.toUI(selfID = currentUserID, isGroup = isGroupConversation)
            // The quote parsed from the echo is preferred, and the local payload keeps the quote
            // bubble renderable if the echo carries none.
            val finalQuote = converted.quoteInfo ?: payload
            replaceMessage(clientMsgID, converted.copy(quoteInfo = finalQuote))
        } else {
            // The failure path marks status 3 without showing a toast.
            _messages.update { list ->
                list.map { if (it.clientMsgID == clientMsgID) it.copy(status = 3) else it }
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendQuotedMessage 异常: ${e.message}")
        }
        if (quotedClientMsgID.isNotEmpty()) {
            _messages.update { list ->
                list.map { if (it.clientMsgID == quotedClientMsgID) it.copy(status = 3) else it }
            }
        }
    }
}
