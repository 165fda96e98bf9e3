/*
 * Sends a contact card as a custom message and shows it at once as an optimistic bubble. A
 * placeholder with a local ID and status 1 goes into _messages first. Then the payload is encoded,
 * OpenIMMessageManager.createCustomMessage returns a client message ID, and suspendSendMessage
 * sends it. On success the placeholder takes the SDK ID and status 2. A blank encoding, a blank
 * ID, a null send result or any exception hands the local ID to markContactCardFailed.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

internal suspend fun ChatScreenModel.sendContactCardMessage(
    // 系统当前时间
    now: Long,
    // 联系人卡片 ID = 用户 ID
    cardUserID: String,
    // 用于气泡预览的简短摘要
    description: String,
    // 卡片结构化载荷
    payload: ContactCardPayload,
    // 卡片昵称，仅用于调试日志
    cardNickname: String
) {
    // 本地临时消息 ID
    val localId = "local_cc_${now}_${cardUserID}"
    // 气泡预览文本
    val preview = description
    // 先在本地列表中插入一条发送中占位消息
    _messages.update { current ->
        current + MessageItemUI(
            // 消息唯一标识
            clientMsgID = localId,
            // 消息类型
            contentType = 207,
            // 是否为自己发送
            isSelf = true,
            // 纯文本
            text = preview,
            // 发送者昵称
            senderNickname = payload.senderNickname,
            // 发送者头像
            senderFaceUrl = payload.senderFaceURL,
            // 发送时间戳
            sendTime = now,
            // 本地发送状态：发送中
            status = 1,
            isRead = false,
            // 群消息
            isGroup = isGroupConversation,
            contactCardInfo = payload
        )
    }
    // The placeholder is inserted before encoding, so the bubble appears even when a later step
    // fails. From here on, every failure path refers to it by localId.
    if (AppConfig.App.debug) {
        println("🟢 [ChatSM] sendContactCard 乐观插入 localId=$localId cardUserID=$cardUserID nickname=$cardNickname")
    }
    try {
        // 卡片结构化载荷编码为自定义消息 data 字段
        val encodedData = ContactCardPayload.encode(payload)
        // A blank encoding stops before any SDK message is created, so the placeholder keeps its
        // local ID.
        if (encodedData.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] sendContactCard encode 失败")
            }
            markContactCardFailed(localId)
            return
        }
        // 通过 createCustomMessage 生成自定义消息并返回 clientMsgID，description 存预览文本
        val baseClientMsgID = OpenIMMessageManager.createCustomMessage(
            data = encodedData,
            extension = buildSenderExtension(isGroupConversation, peerGroupID),
            description = preview
        )
        // An empty ID from createCustomMessage means there is nothing to send. The placeholder is
        // failed by its local ID.
        if (baseClientMsgID.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createCustomMessage 返回空 clientMsgID")
            }
            markContactCardFailed(localId)
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] sendContactCard createCustomMessage ok clientMsgID=$baseClientMsgID cardUserID=$cardUserID")
        }
        // 复用现有 sendMessage 通道发送
        val sent = suspendSendMessage(
            clientMsgID = baseClientMsgID,
            scene = MessageSendScene.UNKNOWN,
            textForMembership = preview
        )
        // A non-null result counts as success. Only the entry whose ID equals localId is
        // rewritten; all other messages pass through map unchanged.
        if (sent != null) {
            _messages.update { current ->
                current.map { message ->
                    if (message.clientMsgID == localId) {
                        // Swapping in baseClientMsgID makes the bubble carry the same ID the SDK
                        // sent. For example, "local_cc_5_u1" becomes the ID returned by
                        // createCustomMessage.
                        message.copy(clientMsgID = baseClientMsgID, status = 2)
                    } else {
                        message
                    }
                }
            }
            if (AppConfig.App.debug) {
                println("🟢 [ChatSM] sendContactCard 发送成功 clientMsgID=$baseClientMsgID")
            }
        } else {
            markContactCardFailed(localId)
        }
    } catch (throwable: Exception) {
        // Exceptions from encode, createCustomMessage or suspendSendMessage all end here and fail
        // the placeholder. The message is printed only in debug builds.
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendContactCard 异常: ${throwable.message}")
        }
        markContactCardFailed(localId)
    }
}
