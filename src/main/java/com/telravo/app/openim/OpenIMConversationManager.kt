/*
 * Bridges the app to the SDK's conversation manager. Query and update calls hand the SDK a
 * jsonCallback, which turns each result into a JSON string for an OpenIMLoginCallback, and callers
 * then read that string with OpenIMConversationParser. setConversationListener works differently:
 * it converts the SDK's conversation lists itself, serializing them with Gson and decoding them
 * through the same parser before forwarding them. Each call asks OpenIMClient.getInstance()
 * afresh, and the only state held here is the shared Gson instance.
 */
package com.telravo.app.openim

import com.google.gson.Gson
import com.telravo.app.core.config.AppConfig

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq

/**
 * OpenIM 会话管理器
 *
 * 封装 OpenIMClient.getInstance().conversationManager 的会话方法。
 * 查询结果以 JSON 字符串交给回调，由 OpenIMConversationParser 解析。
 */
object OpenIMConversationManager {

    /**
     * Shared by jsonCallback and toOpenIM, the only two places here where SDK objects are turned
     * into JSON.
     */
    private val gson = Gson()

    /** 回调适配：SDK 结果转 JSON，null 错误文本替换为固定文本 */
    private fun <T> jsonCallback(callback: OpenIMLoginCallback) = object : OnBase<T> {
        override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
        // A String result is forwarded as-is, so a payload that is already JSON is not quoted a
        // second time. Any other object is serialized with Gson, and a null result stays null. For
        // example, a ConversationInfo object arrives as its JSON object, while the string "ok"
        // arrives as "ok" and not as "\"ok\"".
        override fun onSuccess(data: T?) = callback.onSuccess(data?.let { it as? String ?: gson.toJson(it) })
    }

    /**
     * A null list is treated as empty and becomes "[]". The parser skips fields it does not know
     * and returns an empty list instead of throwing when decoding fails, so listeners never see a
     * parse exception.
     */
    private fun List<ConversationInfo>?.toOpenIM(): List<OpenIMConversationInfo> =
        OpenIMConversationParser.parseConversationList(gson.toJson(this ?: emptyList<ConversationInfo>()))

    /**
     * 设置会话监听
     */
    fun setConversationListener(listener: OpenIMConversationListener) {
        // Each SDK event is forwarded one-to-one. Only the two list events need conversion,
        // through toOpenIM, and a null list from the SDK reaches the listener as an empty list.
        OpenIMClient.getInstance().conversationManager.setOnConversationListener(object : OnConversationListener {
            override fun onConversationChanged(list: List<ConversationInfo>?) = listener.onConversationChanged(list.toOpenIM())
            override fun onNewConversation(list: List<ConversationInfo>?) = listener.onNewConversation(list.toOpenIM())
            override fun onTotalUnreadMessageCountChanged(count: Int) = listener.onTotalUnreadMessageCountChanged(count)
            override fun onSyncServerStart() = listener.onSyncServerStart()
            override fun onSyncServerFinish() = listener.onSyncServerFinish()
            override fun onSyncServerFailed() = listener.onSyncServerFailed()
        })
    }

    /**
     * 获取全部会话（置顶在前，其余按最新消息时间倒序）
     */
    fun getAllConversationList(callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.getAllConversationList(jsonCallback(callback))
    }

    /**
     * 分页获取会话，count 为 0 表示全部
     */
    fun getConversationListSplit(offset: Long, count: Long, callback: OpenIMLoginCallback) {
        // Both Long arguments are narrowed with toInt(), so a value outside the Int range wraps
        // instead of failing; for example, 4294967296 becomes 0.
        OpenIMClient.getInstance().conversationManager.getConversationListSplit(jsonCallback(callback), offset.toInt(), count.toInt())
    }

    /**
     * 获取（不存在则创建）与某用户或某群的会话
     * @param sessionType 1 单聊，3 群聊
     */
    fun getOneConversation(sourceID: String, sessionType: Int, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.getOneConversation(jsonCallback(callback), sourceID, sessionType)
    }

    /**
     * 由会话对象 ID 与会话类型推导 conversationID（同步）
     */
    fun getConversationIDBySessionType(sourceID: String, sessionType: Int): String =
        OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(sourceID, sessionType)

    /**
     * 修改会话设置。
     * isMuted = true 时只修改免打扰（recvMsgOpt）；否则修改置顶（isPinned != 0）、@类型、阅后即焚，
     * cloneFeatures 非空时写入会话 ex。
     */
    fun setConversation(
        conversationID: String,
        recvMsgOpt: Int,
        isPinned: Int,
        groupAtType: Int,
        isMsgDestruct: Boolean,
        isMuted: Boolean,
        cloneFeatures: String,
        callback: OpenIMLoginCallback
    ) {
        // Each call fills only one group of fields. With isMuted, the request carries just
        // recvMsgOpt. Otherwise recvMsgOpt is ignored, and isPinned is read as nonzero-means-true,
        // so isPinned=2 pins the conversation just as 1 does.
        val req = ConversationReq().apply {
            if (isMuted) {
                this.recvMsgOpt = recvMsgOpt
            } else {
                this.isPinned = isPinned != 0
                this.groupAtType = groupAtType
                this.isMsgDestruct = isMsgDestruct
                // An empty cloneFeatures leaves ex untouched on the request instead of setting it
                // to an empty string.
                if (cloneFeatures.isNotEmpty()) ex = cloneFeatures
            }
        }
        if (AppConfig.App.debug) {
            println("🟢 [OpenIMConversationManager] setConversation cid=$conversationID recvMsgOpt=$recvMsgOpt isMuted=$isMuted")
        }
        OpenIMClient.getInstance().conversationManager.setConversation(jsonCallback(callback), conversationID, req)
    }

    /**
     * 将会话内消息全部标记为已读（未读数清零，对方收到已读回执）
     */
    fun markConversationMessageAsRead(conversationID: String, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.markConversationMessageAsRead(jsonCallback(callback), conversationID)
    }

    /**
     * 设置会话草稿，空字符串表示清除
     */
    fun setConversationDraft(conversationID: String, draftText: String, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.setConversationDraft(jsonCallback(callback), conversationID, draftText)
    }

    /**
     * 删除会话及其全部消息
     */
    fun deleteConversationAndDeleteAllMsg(conversationID: String, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.deleteConversationAndDeleteAllMsg(jsonCallback(callback), conversationID)
    }

    /**
     * 清空会话消息，保留会话
     */
    fun clearConversationAndDeleteAllMsg(conversationID: String, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().conversationManager.clearConversationAndDeleteAllMsg(jsonCallback(callback), conversationID)
    }
}
