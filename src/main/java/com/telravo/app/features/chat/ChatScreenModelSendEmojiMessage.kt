/*
 * Sends one emoji as a custom message. The bubble is inserted only after createCustomMessage
 * returns an ID, and that SDK ID doubles as the bubble's key. After sending, the bubble is
 * replaced by the returned message converted through toUI, or its status is set to 3 when the send
 * result is null. Failures before insertion return without showing anything, and exceptions are
 * only logged in debug builds.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.emoji.EmojiItemUI
import com.telravo.app.features.chat.emoji.EmojiMessagePayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

/**
 * 发送单条表情：本地插入气泡 → 发送 → 按结果回写气泡。
 */
internal suspend fun ChatScreenModel.sendEmojiMessageOnce(
    // 表情条目
    emoji: EmojiItemUI,
    // 表情图片 URL
    url: String
) {
    try {
        // 编码自定义消息 data 字段的表情载荷
        val encodedData = EmojiMessagePayload.encode(
            EmojiMessagePayload(
                emojiId = emoji.id,
                emojiName = emoji.name,
                emojiUrl = url,
                packId = emoji.packId,
                ts = System_currentTimeMillis()
            )
        )
        // A blank encoding returns before any message exists, so the user sees no bubble and no
        // error.
        if (encodedData.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] EmojiMessagePayload.encode 失败 (emoji)")
            }
            return
        }
        val localId = OpenIMMessageManager.createCustomMessage(
            data = encodedData,
            extension = "",
            description = "[表情包]"
        )
        // Without an SDK ID there is no key for the bubble, so nothing is inserted.
        if (localId.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createCustomMessage 返回空 clientMsgID (emoji)")
            }
            return
        }
        // 乐观注入本地消息列表，等发送 ack 后再更新状态
        val optimisticItem = MessageItemUI(
            clientMsgID = localId,
            contentType = 115,
            isSelf = true,
            text = encodedData,
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            sendTime = System_currentTimeMillis(),
            status = 1,
            isRead = false,
            isGroup = isGroupConversation,
            emojiUrl = url,
        )
        // 本地气泡插入末尾，发送完成后按结果回写
        _messages.update { current -> current + optimisticItem }
        // The EMOJI_URL scene is used here, and unlike the contact-card path no textForMembership
        // is passed.
        val sent = suspendSendMessage(
            clientMsgID = localId,
            scene = MessageSendScene.EMOJI_URL,
        )
        if (sent != null) {
            // 发送成功：用返回的消息刷新本地气泡
            val sentUi = sent.toUI(currentUserID, isGroupConversation)
            // 返回消息的 emojiUrl 为空时回退到发送时的 url
            val resolveEmojiUrl = sentUi.emojiUrl.ifBlank { url }
            // The returned message replaces the optimistic bubble keyed by the same localId. If
            // its emojiUrl is blank, the original url is kept. For example, "" becomes url, while
            // a non-blank value wins.
            replaceMessage(
                clientMsgID = localId,
                item = sentUi.copy(emojiUrl = resolveEmojiUrl)
            )
        } else {
            // A null send result only flips the matching bubble to status 3. Text, emojiUrl and
            // sender fields stay as inserted.
            _messages.update { list ->
                list.map {
                    if (it.clientMsgID == localId) {
                        it.copy(status = 3)
                    } else {
                        it
                    }
                }
            }
        }
    } catch (error: Exception) {
        // Nothing besides the debug log happens in this catch.
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendEmoji 异常: ${error.message}")
        }
    }
}
