/*
 * Opens a chat with a group-buy merchant's service agent. It asks the server for a service
 * session, turns the session's peer user into a one-to-one conversation ID through the
 * callback-based IM SDK, sends that ID back to the server when the session lacked one, and then
 * pushes a ChatScreen. A file-level flag blocks overlapping opens: it is set before the coroutine
 * starts and cleared in the finally block on every exit. Failures end with a toast instead of an
 * exception, except cancellation, which is rethrown.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 防止重复打开客服会话的标记
private var openingInFlight = false

// 打开团购商家客服会话
fun openGroupBuyMerchantService(
    navigator: Navigator,
    scope: CoroutineScope,
    merchantId: String? = null,
    storeId: String? = null,
    refType: String? = null,
    refId: String? = null
) {
    if (openingInFlight) return
    // 防重复打开：已经在聊天页就不再打开
    val top = AppNavigator.topScreen()
    if (top is ChatScreen) return
    // The flag is set before launching, so a second call made while the request is still running
    // returns at the first check.
    openingInFlight = true
    scope.launch {
        try {
            // 1. 向服务端申请商家客服会话
            val session = GroupBuyApi.openMerchantServiceSession(merchantId, storeId, refType, refId)
            // A null session exits without any toast, and the finally block still clears the flag.
            if (session == null) return@launch
            val peerId = session.peerUserId
            if (peerId.isBlank()) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyServiceEntry] openMerchantServiceSession 未下发 peer_user_id: $session")
                AppToast.show("暂时无法打开客服会话")
                return@launch
            }

            // 2. 取单聊会话 ID
            val conversationId = suspendGetOneConversation(peerId)
            // The helper below returns an empty string both for SDK errors and for results with no
            // conversation ID, so this one check covers both cases.
            if (conversationId.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyServiceEntry] 取会话失败 peer=$peerId")
                AppToast.show("打开客服会话失败，请稍后重试")
                return@launch
            }

            // 3. 回写会话绑定关系，失败忽略
            if (session.conversationId.isBlank()) {
                // The binding is sent only when the server session had no conversation ID, and
                // runCatching drops any failure so the chat page still opens.
                runCatching { GroupBuyApi.bindMerchantServiceConversation(peerId, conversationId) }
            }

            // 4. 打开聊天页
            navigator.push(
                ChatScreen(
                    conversationID = conversationId,
                    userID = peerId,
                    showName = session.peerNickname.ifBlank { session.shopName },
                    faceURL = session.peerFaceUrl,
                    conversationType = 1,
                    merchantServicePeerUserId = peerId
                )
            )
        } catch (e: CancellationException) {
            // 协程取消时不应吞掉，重新抛出
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupBuyServiceEntry] 打开客服会话异常: ${e.message}")
            AppToast.show("打开客服会话失败，请稍后重试")
        } finally {
            // This runs after success, after an early return and after a caught exception alike,
            // so a later tap can try again.
            openingInFlight = false
        }
    }
}

// getOneConversation 是回调方式 SDK，需包装为挂起函数
private suspend fun suspendGetOneConversation(peerUserID: String): String =
    suspendCoroutine { cont ->
        OpenIMConversationManager.getOneConversation(peerUserID, 1, object : OpenIMLoginCallback {
            override fun onSuccess(data: String?) {
                val info = OpenIMConversationParser.parseConversation(data)
                // Data that cannot be parsed, or that lacks a conversation ID, resumes with an
                // empty string rather than failing.
                cont.resume(info?.conversationID ?: "")
            }
            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyServiceEntry] getOneConversation 失败: $code $error")
                // Errors resume with an empty string instead of an exception, so the caller
                // handles them the same way as missing data.
                cont.resume("")
            }
        })
    }
