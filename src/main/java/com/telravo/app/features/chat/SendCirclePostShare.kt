/*
 * Sends a circle-post share as a custom message behind an optimistic placeholder. The placeholder
 * is keyed by a local ID and inserted before any encoding or SDK call. The payload is then encoded
 * to JSON and wrapped with the sender extension and description. It is sent with
 * suspendSendMessage. On success the placeholder takes the SDK's clientMsgID and status 2. A blank
 * JSON, a blank ID, a null send result or an exception each mark it failed through
 * markCirclePostShareFailed.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager

import kotlin.collections.plus

import kotlinx.coroutines.flow.update

internal suspend fun ChatScreenModel.sendCirclePostShare(
now: Long,
payload: CirclePostSharePayload,
description: String,
) {
    // For example, now = 1700000000000 and postId "42" give "local_cps_1700000000000_42".
    val localId = "local_cps_${now}_${payload.postId}"
    val optimistic = MessageItemUI(
        clientMsgID = localId,
        serverMsgID = "",
        contentType = 212,
        isSelf = true,
        text = description,
        senderNickname = payload.senderNickname,
        senderFaceUrl = payload.senderFaceURL,
        status = 1, // 发送中
        isRead = false,
        sendTime = now,
        circlePostShareInfo = payload,
    )
    // Inserted first so the share appears at once; every later failure must find it by localId.
    _messages.update { it + optimistic }
    if (AppConfig.App.debug) {
        println("🟢 [ChatSM] sendCirclePostShare 乐观插入 localId=$localId postId=${payload.postId} username=${payload.username}")
    }

    try {
        val json = CirclePostSharePayload.encode(payload)
        // A blank encoding is treated as failure, since an empty payload is never sent.
        if (json.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] sendCirclePostShare encode 失败")
            }
            markCirclePostShareFailed(localId)
            return
        }

        val clientMsgID = OpenIMMessageManager.createCustomMessage(
            json,
            buildSenderExtension(isGroupConversation(), peerGroupID),
            description,
        )
        // Without an SDK ID there is nothing to send, so the placeholder is marked failed.
        if (clientMsgID.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createCustomMessage 返回空 clientMsgID")
            }
            markCirclePostShareFailed(localId)
            return
        }

        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] sendCirclePostShare createCustomMessage ok clientMsgID=$clientMsgID postId=${payload.postId}")
        }

        // Sent with scene UNKNOWN; the description doubles as membership text.
        val result = suspendSendMessage(
            clientMsgID = clientMsgID,
            scene = MessageSendScene.UNKNOWN,
            textForMembership = description,
        )
        if (result != null) {
            // Only the ID and status are patched here; the item is not replaced by server data as
            // in resendMessage.
            _messages.update { current ->
                current.map {
                    if (it.clientMsgID == localId) {
                        it.copy(
                            clientMsgID = clientMsgID,
                            status = 2, // 已发送
                        )
                    } else {
                        it
                    }
                }
            }
            if (AppConfig.App.debug) {
                println("🟢 [ChatSM] sendCirclePostShare 发送成功 clientMsgID=$clientMsgID")
            }
        } else {
            markCirclePostShareFailed(localId)
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendCirclePostShare 异常: ${e.message}")
        }
        // The placeholder still carries localId on every failure path, because only success
        // rewrites its ID.
        markCirclePostShareFailed(localId)
    }
}
