/*
 * Runs a reward payment and then its IM send for one chat bubble, as an extension on
 * ChatScreenModel that reads and rewrites its _messages state flow. Each stage finds that bubble
 * by clientMsgID and replaces or removes only that item. The wallet call comes first, so the IM
 * payload is built from the payment response. Once the custom message is created, the bubble is
 * re-keyed, and later steps address it by the new id.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.reward.RewardPayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * 打赏：先调用钱包接口完成打赏，成功后把 reward 数据合并到本地气泡，再发出 IM 自定义消息。
 *
 * 任一步失败（或抛出异常）都会提示用户并移除本地气泡。
 */
internal suspend fun ChatScreenModel.sendRewardFlow(
    numericGroupId: Long,
    amountFen: Long,
    remark: String,
    payPwd: String,
    description: String,
    localId: String
) {
    // Holds whichever id currently keys the bubble, so the catch block removes the right item:
    // localId until the re-key, then wrapJson.
    var bubbleId = localId
    try {
        val response = WalletApi.doReward(
            groupId = numericGroupId,
            amount = amountFen,
            remark = remark,
            payPwd = payPwd
        )
        // A null response is treated as a failed payment; no IM message is built or sent.
        if (response == null) {
            AppToast.show("打赏失败")
            removeMessage(_messages, localId); return
        }

        // 合并 reward 字段到本地气泡
        val rewardPayload = RewardPayload(
            outTradeNo = response.outTradeNo,
            amount = response.amount.toLong(),
            remark = remark,
            groupID = peerGroupID,
            senderUserID = currentUserID,
            senderNickname = _selfNickname.value,
            senderFaceURL = _selfFaceUrl.value,
            receiverUserID = response.receiverId.toString(),
            receiverNickname = response.receiverNickname,
            ts = currentTimeMillis()
        )
        val rewardJson = RewardPayload.encode(rewardPayload)
        if (rewardJson.isEmpty()) {
            AppToast.show("打赏发送失败")
            removeMessage(_messages, localId); return
        }
        // Every other item is left unchanged; if no item has localId, the list stays the same.
        _messages.update { list ->
            list.map { if (it.clientMsgID == localId) it.copy(rewardInfo = rewardPayload) else it }
        }

        // 构造自定义消息，本地气泡改用返回的 clientMsgID
        val wrapJson = OpenIMMessageManager.createCustomMessage(
            data = rewardJson,
            extension = buildSenderExtension(isGroupConversation(), peerGroupID),
            description = description
        )
        if (wrapJson.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendReward createCustomMessage 返回空")
            AppToast.show("打赏发送失败")
            removeMessage(_messages, localId); return
        }
        // From here the bubble's key is the string returned by createCustomMessage, and
        // replaceMessage and removeMessage below use that key.
        _messages.update { list ->
            list.map { if (it.clientMsgID == localId) it.copy(clientMsgID = wrapJson) else it }
        }
        bubbleId = wrapJson

        // Suspends until the send finishes; a null result counts as a failed send.
        val sendResult = suspendSendMessage(wrapJson, scene = MessageSendScene.UNKNOWN, textForMembership = description)
        if (sendResult != null) {
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendReward 成功 serverMsgID=${sendResult.serverMsgID}")
            val finalUi = sendResult.toUI(currentUserID, isGroupConversation())
            replaceMessage(wrapJson, finalUi)
        } else {
            if (AppConfig.App.debug) println("🟡 [ChatSM] sendReward sendMessage 失败")
            AppToast.show("打赏发送失败")
            removeMessage(_messages, wrapJson)
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendReward 异常: ${e.message}")
        AppToast.show("打赏发送失败")
        removeMessage(_messages, bubbleId)
    }
}

/**
 * Drops every item with this id; with no match the list is unchanged.
 */
private fun removeMessage(flow: MutableStateFlow<List<MessageItemUI>>, clientMsgId: String) {
    flow.update { list -> list.filter { it.clientMsgID != clientMsgId } }
}
