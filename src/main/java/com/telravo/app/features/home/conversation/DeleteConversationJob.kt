package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMLoginCallback

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 真正执行删除操作：先清本地快照 SQL → 再删 IM 服务端会话 → 成功后发 ConversationDeleted 事件。
 *
 * 失败回滚策略：清掉 recentlyDeletedAt 黑名单 → loadConversations 重拉列表
 * → Toast「删除失败，请稍后重试」告知用户。
 */
internal class DeleteConversationJob(
    private val conversationID: String,
    private val model: ConversationListScreenModel,
) {

    /**
     * 执行删除。
     * 顺序：① 先清 SQL 快照
     *      ② 再调 IM SDK 删会话
     *      ③ SDK 成功 → 发 ConversationDeleted 事件并同步总未读数
     */
    suspend operator fun invoke() {
        val cid = conversationID

        // ① 先清 SQL 快照（失败也不阻断后续 IM 删除）
        runCatching { ChatDatabaseManager.getInstance().deleteConversationSnapshot(cid) }
            .onFailure { e ->
                if (AppConfig.App.debug) {
                    println("🟡 [ConvScreenModel] 删除会话快照失败 cid=$cid: ${e.message}")
                }
            }

        // ② 再调 IM SDK 删服务端会话
        val imOk = suspendCoroutine<Boolean> { cont ->
            OpenIMConversationManager.deleteConversationAndDeleteAllMsg(cid, object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    // The SDK must call exactly one callback exactly once. A second resume throws
                    // IllegalStateException, and no call leaves this coroutine suspended.
                    cont.resume(true)
                }

                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) {
                        println("🟡 [ConvScreenModel] 删除会话失败 cid=$cid code=$code error=$error")
                    }
                    cont.resume(false)
                }
            })
        }

        // The snapshot cleared in step ① is not restored when the IM deletion fails.
        if (imOk) {
            // This is posted only after the server deletion succeeds, and the total unread count
            // is resynced afterwards.
            AppEventBus.post(AppEvent.ConversationDeleted(conversationID))
            model.syncRealTotalUnread()
        } else {
            // IM 失败：回滚 UI 黑名单 + 重拉列表 + Toast 告知
            model.recentlyDeletedAt.remove(conversationID)
            // This runs after the recentlyDeletedAt entry is removed, so the reload no longer
            // treats this cid as deleted.
            model.loadConversations()
            AppToast.show("删除失败，请稍后重试")
        }
    }
}
