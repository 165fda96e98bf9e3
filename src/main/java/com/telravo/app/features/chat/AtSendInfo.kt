/*
 * Turns chat input into a mention message when tags for mentioned members remain in the text, and
 * otherwise falls back to sendMessage. The mention path clears the draft, shows an optimistic
 * item, then replaces it or marks it failed.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.features.chat.widgets.AtMemberUI
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private data class AtSendInfo(
    val text: String,
    val atUserIDs: List<String>,
    val atNicknames: List<String>,
    val contentType: Int
)

/** 群聊 @：文本里仍在的「@昵称」对应的成员，长昵称先匹配，免得「@小红帽」被当成「@小红」。 */
private fun atSendInfo(text: String, mentioned: List<AtMemberUI>): AtSendInfo {
    var rest = text
    val hits = mentioned.distinctBy { it.userID }
        .sortedWith { a, b -> AtSendPayloadLengthComparator().compare(a.nickname, b.nickname) }
        .filter { m -> "@${m.nickname}".let { tag -> (tag in rest).also { found -> if (found) rest = rest.replace(tag, "") } } }
    /**
     * contentType is 101 when nothing matched, which the caller treats as a plain send, and 106
     * otherwise.
     */
    return AtSendInfo(text, hits.map { it.userID }, hits.map { it.nickname }, if (hits.isEmpty()) 101 else 106)
}

/** 发送输入框文本：带着仍在文本里的 @ 成员时发 @ 消息，否则（含引用、禁言）按普通发送。 */
internal fun ChatScreenModel.sendMessageWithAt(mentioned: List<AtMemberUI>) {
    val info = atSendInfo(_inputText.value.text.trim(), mentioned)
    if (info.contentType == 101 || info.text.isBlank() || _quoteTarget.value != null || _isMuted.value) return sendMessage()
    screenModelScope.launch {
        val clientMsgID = OpenIMMessageManager.createTextAtMessage(info.text, info.atUserIDs, "")
        // An empty ID returns before clearDraft, so the input is kept.
        if (clientMsgID.isEmpty()) return@launch
        OpenIMMessageManager.setMessageEx(clientMsgID, buildSenderExtension(isGroupConversation, peerGroupID))
        clearDraft()
        _messages.update { it + optimisticItem(clientMsgID, info.contentType, info.text).copy(atUserList = info.atUserIDs, atUserNicknames = info.atNicknames) }
        // The optimistic item and the send result are both matched by clientMsgID.
        val sent = suspendSendMessage(clientMsgID, MessageSendScene.TEXT, textForMembership = info.text)
        if (sent != null) replaceMessage(clientMsgID, sent.toUI(currentUserID, isGroupConversation))
        else markOptimisticFailed(clientMsgID)
    }
}
