/*
 * Sends a money transfer from the chat screen by putting a pending transfer bubble into the shared
 * _messages flow, charging through TransferApi, and only then creating and sending the IM custom
 * message. The bubble is always located by its clientMsgID: first the locally built id, then the
 * id returned by OpenIMMessageManager. Every step that can fail either removes the bubble or marks
 * it failed, depending on whether the backend call has already returned a transfer.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.TransferApi
import com.telravo.app.api.model.TransferSendResponse
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.transfer.TransferPayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

/**
 * Inserts an optimistic transfer bubble, calls the backend, then sends an IM custom message
 * carrying the returned transferId. A failure before the backend takes the money removes the
 * bubble; after it, the bubble stays marked failed and the toast says the money has moved.
 */
internal suspend fun ChatScreenModel.sendTransferRequest(
    now: Long,
    amountCents: Long,
    note: String,
    localPayload: TransferPayload,
    receiverId: Long,
    displayNote: String,
    paymentPassword: String
) {
    // 1) 生成本地 clientMsgID 并乐观插入气泡
    val localClientMsgID = "local_tf_${now}_${amountCents}"
    // The bubble is keyed by localClientMsgID; for example now=1700000000000 and amountCents=500
    // give local_tf_1700000000000_500, and every later update or removal matches on that string.
    val optimistic = MessageItemUI(
        clientMsgID = localClientMsgID,
        serverMsgID = "",
        sendTime = now,
        contentType = 206,
        isSelf = true,
        text = note, senderNickname = localPayload.senderNickname, senderFaceUrl = localPayload.senderFaceURL, isGroup = isGroupConversation(),
        status = 1,
        transferInfo = localPayload
    )
    // The update lambda returns a new list with the bubble appended at the end, replacing the
    // flow's whole value.
    _messages.update { it + optimistic }
    AppLogger.d("ChatSM") { "sendTransfer 乐观插入 localId=${localClientMsgID} amount=$amountCents isGroup=${isGroupConversation()}" }

    // 2) 调用后端 API
    val response: TransferSendResponse? = try {
        if (isGroupConversation()) {
            // A non-numeric id gives null and "0" gives 0, and both are rejected here before any
            // money moves.
            val groupID = peerGroupID.toLongOrNull()
            if (groupID == null || groupID <= 0) {
                AppLogger.w("ChatSM") { "sendTransfer 非法 groupID=${this.peerGroupID}" }
                AppToast.show("群信息异常")
                _messages.update { messages -> messages.filter { it.clientMsgID != localClientMsgID } }
                // This return leaves the whole function, not just the try, so neither send API is
                // called.
                return
            }
            TransferApi.sendGroup(groupID, receiverId, amountCents, displayNote, paymentPassword, false)
        } else {
            TransferApi.sendFriend(receiverId, amountCents, displayNote, paymentPassword, false)
        }
    } catch (e: Exception) {
        AppLogger.w("ChatSM") { "sendTransfer API 异常: ${e.message}" }
        // A non-blank server message from ApiException is shown as it is; any other exception gets
        // the generic text.
        val msg = if (e is ApiException && e.serverMessage.isNotBlank()) e.serverMessage else "转账发送失败"
        AppToast.show(msg)
        // 撤销乐观插入
        _messages.update { messages -> messages.filter { it.clientMsgID != localClientMsgID } }
        return
    }

    // A null response is handled like a failure before payment: the bubble is removed, and this
    // branch shows no toast.
    if (response == null) {
        AppLogger.w("ChatSM") { "sendTransfer API 返回 null（可能余额不足）" }
        _messages.update { messages -> messages.filter { it.clientMsgID != localClientMsgID } }
        return
    }
    // From here on the backend has returned a transfer id, so later failures keep the bubble and
    // mark it failed instead of removing it.
    val transferId = response.id

    AppLogger.d("ChatSM") { "sendTransfer API 成功 transferId=$transferId" }

    // 3) 更新乐观消息的 payload.transferId 为后端返回值
    val payloadWithId = localPayload.copy(
        transferId = transferId,
        // autoClaim 时直接标记 status=1
        status = if (response.autoClaim) 1 else localPayload.status
    )
    // An empty encoding leaves nothing to send, but the backend has already taken the money.
    val encodedCustomData = TransferPayload.encode(payloadWithId)
    if (encodedCustomData.isEmpty()) {
        AppToast.show("转账已成功，消息发送失败")
        markOptimisticFailed(localClientMsgID)
        return
    }

    // 更新本地气泡 payload
    _messages.update { messages ->
        messages.map {
            // Only the pending bubble receives payloadWithId, so it shows the returned transferId
            // and, on autoClaim, status 1.
            if (it.clientMsgID == localClientMsgID) it.copy(transferInfo = payloadWithId)
            else it
        }
    }

    // Holds whichever id the bubble currently has, so the catch below marks the right item whether
    // the failure comes before or after the id swap.
    var currentClientMsgID = localClientMsgID
    try {
        // 4) 创建自定义消息（只在服务端已返回 transferId 后才创建）
        val newClientMsgID = OpenIMMessageManager.createCustomMessage(
            data = encodedCustomData,
            extension = buildSenderExtension(isGroupConversation(), peerGroupID),
            description = note
        )
        // No message was created, so the bubble still carries localClientMsgID and is marked
        // failed under that id.
        if (newClientMsgID.isEmpty()) {
            AppLogger.w("ChatSM") { "createCustomMessage 返回空 clientMsgID transferId=$transferId" }
            AppToast.show("转账已成功，消息发送失败")
            markOptimisticFailed(localClientMsgID)
            return
        }
        AppLogger.d("ChatSM") { "sendTransfer createCustomMessage ok clientMsgID=$newClientMsgID transferId=$transferId" }

        // 5) 替换乐观消息的 clientMsgID
        _messages.update { messages ->
            messages.map {
                // After this swap the bubble is found by newClientMsgID, which replaceMessage and
                // the send-failure marking below rely on.
                if (it.clientMsgID == localClientMsgID) it.copy(clientMsgID = newClientMsgID)
                else it
            }
        }
        // Set right after the swap, so an exception thrown by suspendSendMessage marks the bubble
        // by newClientMsgID.
        currentClientMsgID = newClientMsgID

        // 发送消息并用服务端结果替换本地气泡
        val persisted = suspendSendMessage(
            clientMsgID = newClientMsgID,
            scene = MessageSendScene.UNKNOWN,
            textForMembership = note
        )
        if (persisted != null) {
            AppLogger.d("ChatSM") { "sendTransfer 成功 serverMsgID=${persisted.serverMsgID}" }
            // The bubble is swapped for the item built from the persisted message, found by
            // newClientMsgID.
            replaceMessage(newClientMsgID, persisted.toUI(currentUserID, isGroupConversation()))
        } else {
            AppLogger.w("ChatSM") { "sendTransfer sendMessage 失败 clientMsgID=$newClientMsgID" }
            AppToast.show("转账已成功，消息发送失败")
            markOptimisticFailed(newClientMsgID)
        }
    } catch (e: Exception) {
        AppLogger.w("ChatSM") { "sendTransfer 异常: ${e.message}" }
        AppToast.show("转账已成功，消息发送失败")
        // The toast says the transfer succeeded because this catch only wraps steps after the
        // backend returned a transfer.
        markOptimisticFailed(currentClientMsgID)
    }
}
