/*
 * Sends a red packet into the open chat with an optimistic row: a local message is appended first,
 * the red packet backend is charged (group or private), and the returned ID is wrapped in a custom
 * IM message and sent. Every list change goes through updateMessages, a compare-and-set loop on
 * chatModel._messages. Failures before the backend returns an ID remove the row again. Failures
 * after it leave the row and mark it failed.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.RedPacketApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager

internal class SendRedPacketBlock(
    private val now: Long,
    private val totalAmount: Long,
    private val description: String,
    private val initialPayload: RedPacketPayload,
    private val chatModel: ChatScreenModel,
    private val type: Int,
    private val count: Int,
    private val blessing: String,
    private val exclusiveReceiverId: Long?,
    private val payPwd: String,
) {
    suspend operator fun invoke() {
        // The temporary key comes only from now and totalAmount, so now=1000 and totalAmount=500
        // give "local_rp_1000_500". Two sends with the same pair share one key.
        val localId = "local_rp_${now}_${totalAmount}"
        val localMessage = MessageItemUI(
            clientMsgID = localId,
            serverMsgID = "",
            contentType = 205,
            isSelf = true,
            text = description,
            redPacketInfo = initialPayload,
            senderNickname = initialPayload.senderNickname,
            senderFaceUrl = initialPayload.senderFaceURL,
            isGroup = chatModel.isGroupConversation(),
            sendTime = now,
            status = 1,
            isRead = false,
        )
        // Optimistic insert before any network call. A return before the backend takes the money
        // removes this row again; after it, the row stays marked failed.
        addLocal(localMessage)
        if (AppConfig.App.debug) println("🟢 [ChatSM] sendRedPacket 乐观插入 localId=$localId type=$type amount=$totalAmount count=$count isGroup=${chatModel.isGroupConversation()}")
        val response = try {
            if (chatModel.isGroupConversation()) {
                // toLongOrNull yields null for non-numeric text, and the next check also rejects 0
                // and negatives. So "abc" and "0" both end the send before any charge is made.
                val groupID = chatModel.peerGroupID.toLongOrNull()
                if (groupID == null || groupID <= 0L) {
                    if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket 非法 groupID=${chatModel.peerGroupID}")
                    AppToast.show("群信息异常")
                    removeLocal(localId)
                    return
                }
                // Only the group call carries type, count and exclusiveReceiverId. Private sends
                // below use just the amount, blessing and password.
                RedPacketApi.sendGroup(
                    groupId = groupID,
                    type = type,
                    totalAmount = totalAmount,
                    count = count,
                    blessing = blessing,
                    exclusiveReceiverId = exclusiveReceiverId,
                    payPwd = payPwd,
                    false,
                )
            } else {
                val recvID = chatModel.peerUserID.toLongOrNull()
                if (recvID == null || recvID <= 0L) {
                    if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket 非法 recvID=${chatModel.peerUserID}")
                    AppToast.show("用户信息异常")
                    removeLocal(localId)
                    return
                }
                RedPacketApi.sendPrivate(
                    receiverId = recvID,
                    amount = totalAmount,
                    blessing = blessing,
                    payPwd = payPwd,
                    false,
                )
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket API 异常: ${e.message}")
            // The server's text is shown only when the exception is an ApiException with a
            // non-blank serverMessage. Any other failure, including a blank message, shows the
            // generic text.
            val msg = (e as? ApiException)?.serverMessage?.takeIf { it.isNotBlank() } ?: "红包发送失败"
            AppToast.show(msg)
            removeLocal(localId)
            return
        }

        // A null response counts as a rejection, so the row is removed. No toast is shown on this
        // path.
        if (response == null) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket API 返回 null（可能余额不足）")
            removeLocal(localId)
            return
        }
        val redPacketId = response.id
        if (AppConfig.App.debug) println("🟢 [ChatSM] sendRedPacket API 成功 redPacketId=$redPacketId")

        // 用服务端返回真实 ID 更新本地消息的 payload
        val updatedPayload = initialPayload.copy(redPacketId = redPacketId)
        // The payload is encoded after the copy so the IM content carries the server's
        // redPacketId, not the initial one.
        val contentJson = RedPacketPayload.encode(updatedPayload)
        // An empty encoding leaves nothing to send to the IM layer, but the money has moved.
        if (contentJson.isEmpty()) {
            AppToast.show("红包已支付，消息发送失败")
            chatModel.markOptimisticFailed(localId)
            return
        }
        // The payload is updated while the row still has localId as its key, so the UI shows the
        // real ID even if message creation fails later.
        updateMessages { list ->
            list.map { msg ->
                if (msg.clientMsgID == localId) msg.copy(redPacketInfo = updatedPayload) else msg
            }
        }
        // Holds whichever key the row has at the moment, so the catch below marks the right row:
        // localId before the rename, and the created ID after it.
        var rowClientMsgID = localId
        try {
            val messageJSON = OpenIMMessageManager.createCustomMessage(
                data = contentJson,
                extension = buildSenderExtension(chatModel.isGroupConversation(), chatModel.peerGroupID),
                description = description,
            )
            // The returned string is used as the new clientMsgID. An empty one means there is no
            // IM message to send.
            if (messageJSON.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] createCustomMessage 返回空 clientMsgID redPacketId=$redPacketId")
                AppToast.show("红包已支付，消息发送失败")
                chatModel.markOptimisticFailed(localId)
                return
            }
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendRedPacket createCustomMessage ok clientMsgID=$messageJSON redPacketId=$redPacketId")
            // From here on the row is keyed by the ID from createCustomMessage, not localId.
            // replaceMessage below and the failed mark on send failure both depend on this rename.
            updateMessages { list ->
                list.map { msg ->
                    if (msg.clientMsgID == localId) msg.copy(clientMsgID = messageJSON) else msg
                }
            }
            rowClientMsgID = messageJSON
            // A null result is treated as a failed send. A non-null result is the sent message
            // used to rebuild the row.
            val sent = chatModel.suspendSendMessage(
                clientMsgID = messageJSON,
                scene = MessageSendScene.UNKNOWN,
                textForMembership = description,
            )
            if (sent != null) {
                if (AppConfig.App.debug) println("🟢 [ChatSM] sendRedPacket 成功 serverMsgID=${sent.serverMsgID}")
                // The optimistic row, now keyed by messageJSON, is swapped for the UI form of the
                // sent message, which has its server fields filled in.
                chatModel.replaceMessage(messageJSON, sent.toUI(chatModel.currentUserID, chatModel.isGroupConversation()))
            } else {
                if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket sendMessage 失败 clientMsgID=$messageJSON")
                AppToast.show("红包已支付，消息发送失败")
                chatModel.markOptimisticFailed(messageJSON)
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendRedPacket 异常: ${e.message}")
            AppToast.show("红包已支付，消息发送失败")
            chatModel.markOptimisticFailed(rowClientMsgID)
        }
    }

    private fun addLocal(message: MessageItemUI) {
        // The new row goes to the end of the list.
        updateMessages { messages -> messages + message }
    }

    private fun removeLocal(clientMsgID: String) {
        // Removes every row with this key, so a duplicate local key would drop both rows.
        updateMessages { messages -> messages.filterNot { it.clientMsgID == clientMsgID } }
    }

    /**
     * Reads the current list, builds a new one, and stores it only if nothing changed the list in
     * between; otherwise it retries with the fresh value. Because transform can run more than
     * once, each lambda passed here only maps or filters and has no side effects.
     */
    private fun updateMessages(transform: (List<MessageItemUI>) -> List<MessageItemUI>) { val flow = chatModel._messages; while (true) { val value = flow.value; if (flow.compareAndSet(value, transform(value))) break } }
}
