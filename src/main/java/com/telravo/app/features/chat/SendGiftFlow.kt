/*
 * Sends one gift in stages. An optimistic bubble is added to _messages, GiftApi.send is called
 * with the pay password, and the returned send record id is written into the payload. That payload
 * JSON is then sent as an OpenIM custom message. The bubble is found first by a locally built ID
 * and later by the SDK's clientMsgID, so each update must use whichever ID the row holds at that
 * moment. Early failures go to markOptimisticFailed and a failed SDK send sets status 3; only a
 * successful send replaces the row, records it as played and plays the effect.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.GiftApi
import com.telravo.app.api.model.GiftConfig
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.gift.GiftMessagePayload
import com.telravo.app.features.gift.GiftPlayedStore
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update
import kotlin.coroutines.cancellation.CancellationException

/**
 * 发一个礼物气泡：乐观插入 → GiftApi.send → 回填 sendRecordId → 替换 clientMsgID → SDK 发送 → 本地标已播。
 */
internal suspend fun ChatScreenModel.sendGiftFlow(
    now: Long,
    gift: GiftConfig,
    receiverUserID: String,
    receiverNickname: String,
    receiverFaceURL: String,
    description: String,
    receiverIdLong: Long?,
    payPwd: String,
) {
    // Unique per gift per millisecond, e.g. now=1000 and gift.id=7 give "local_gift_1000_7".
    val localClientMsgID = "local_gift_${now}_${gift.id}"
    // sendRecordId stays 0 until the gift API succeeds; count is always 1.
    val payload = GiftMessagePayload(
        giftId = gift.id, giftName = gift.name, giftIcon = gift.icon, giftAnimation = gift.animation,
        count = 1, senderUserID = currentUserID, senderNickname = _selfNickname.value,
        senderFaceURL = _selfFaceUrl.value, receiverUserID = receiverUserID,
        receiverNickname = receiverNickname, receiverFaceURL = receiverFaceURL,
        sendRecordId = 0,
        ts = now,
    )
    // 201 = 礼物消息类型，status 1 = 发送中
    val optimistic = MessageItemUI(
        clientMsgID = localClientMsgID, serverMsgID = "",
        contentType = 201, isSelf = true, text = description,
        senderNickname = payload.senderNickname, senderFaceUrl = payload.senderFaceURL,
        sendTime = now, status = 1,
        isRead = false, isGroup = isGroupConversation(), giftInfo = payload,
    )
    // Inserted before any network call so the bubble shows at once; every later update locates it
    // by localClientMsgID.
    _messages.update { it + optimistic }
    if (AppConfig.App.debug) println("🟢 [ChatSM] sendGift 乐观插入占位 localId=$localClientMsgID giftId=${gift.id} name=${gift.name} to=$receiverUserID isGroup=${isGroupConversation()}")

    val giftSendApiResp = try {
        // A null receiverIdLong throws here inside the try, so it takes the generic failure path
        // below.
        GiftApi.send(
            receiverId = receiverIdLong!!,
            giftId = gift.id,
            payPwd = payPwd,
            showError = false,
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a failure toast and failed bubble.
        throw e
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendGift GiftApi.send 异常: ${e.message}")
        // The server's text is shown only for an ApiException with a non-blank message; anything
        // else gets the generic text.
        val failMsg = (e as? ApiException)?.serverMessage?.takeIf { it.isNotBlank() } ?: "赠送失败"
        AppToast.show(failMsg)
        markOptimisticFailed(localClientMsgID); return
    }
    if (!giftSendApiResp.isSuccess) {
        val failMsg = giftSendApiResp.msg.takeIf { it.isNotBlank() } ?: "赠送失败"
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendGift GiftApi.send 失败 code=${giftSendApiResp.code} msg=$failMsg")
        AppToast.show(failMsg)
        markOptimisticFailed(localClientMsgID); return
    }
    val sendRecordId = GiftApi.parseSendRecordId(giftSendApiResp)
    if (AppConfig.App.debug) println("🟢 [ChatSM] sendGift GiftApi.send 成功 giftId=${gift.id}")
    val sentPayload = payload.copy(sendRecordId = sendRecordId)
    val payloadJson = GiftMessagePayload.encode(sentPayload)
    // An empty encoding stops before the SDK send, even though the gift API call already
    // succeeded.
    if (payloadJson.isEmpty()) {
        markOptimisticFailed(localClientMsgID); return
    }
    // Keeps the bubble's giftInfo equal to the payload that is actually sent.
    _messages.update {
        it.map { item ->
            if (item.clientMsgID == localClientMsgID) item.copy(giftInfo = sentPayload) else item
        }
    }

    // Tracks the ID the row currently carries, so the catch below marks the right row before or
    // after the ID swap.
    var sendingMsgID = localClientMsgID
    try {
        val clientMsgID = OpenIMMessageManager.createCustomMessage(
            data = payloadJson,
            extension = buildSenderExtension(isGroupConversation(), peerGroupID),
            description = description,
        )
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] createCustomMessage 返回空 clientMsgID giftId=${gift.id}")
            markOptimisticFailed(localClientMsgID); return
        }
        if (AppConfig.App.debug) println("🟢 [ChatSM] sendGift createCustomMessage ok clientMsgID=$clientMsgID giftId=${gift.id} to=$receiverUserID isGroup=${isGroupConversation()}")
        // Renames the row to the SDK ID so that replaceMessage and the status update below can
        // find it.
        _messages.update {
            it.map { item ->
                if (item.clientMsgID == localClientMsgID) item.copy(clientMsgID = clientMsgID) else item
            }
        }
        sendingMsgID = clientMsgID
        val sdkInfo = suspendSendMessage(clientMsgID = clientMsgID, scene = MessageSendScene.GIFT, textForMembership = description)
        if (sdkInfo != null) {
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendGift 成功 serverMsgID=${sdkInfo.serverMsgID}")
            replaceMessage(clientMsgID, sdkInfo.toUI(currentUserID, isGroupConversation()))
            // Falls back to the ID created here when the SDK returns a blank clientMsgID.
            GiftPlayedStore.markPlayed(conversationID, sdkInfo.clientMsgID.ifBlank { clientMsgID })
            // 发送方即时动效
            playGiftEffectIfAny(sentPayload)
        } else {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendGift sendMessage 失败 clientMsgID=$clientMsgID")
            // status 3 = 发送失败
            _messages.update {
                it.map { item ->
                    if (item.clientMsgID == clientMsgID) item.copy(status = 3) else item
                }
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendGift 异常: ${e.message}")
        markOptimisticFailed(sendingMsgID)
    }
}
