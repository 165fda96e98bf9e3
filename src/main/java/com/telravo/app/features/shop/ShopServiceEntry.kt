/*
 * Opens a customer-service chat with a merchant and routes shop context cards to their detail
 * screens. openMerchantService checks a file-level flag and the top screen, then starts a
 * coroutine that does four steps in order. It asks ShopApi for a service session, resolves an
 * OpenIM conversation ID for the peer through a callback wrapped as a suspend call, binds that ID
 * back to the backend when needed, and pushes ChatScreen. A failed step shows a toast and ends the
 * coroutine, and the flag is cleared in finally. openShopServiceContext picks a goods, order or
 * after-sale screen by context type and role.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopServiceContext
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.merchant.aftersale.MerchantAfterSaleDetailScreen
import com.telravo.app.features.merchant.order.MerchantOrderDetailScreen
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 防止重复点击时并发打开多个客服会话。 */
private var openingInFlight = false

/**
 * 打开客服会话：向后端要客服会话，再拿 OpenIM 会话 ID 后跳聊天。
 * 已在聊天页或正在打开时直接忽略。
 */
fun openMerchantService(
    navigator: Navigator,
    scope: CoroutineScope,
    merchantId: Long? = null,
    refType: String? = null,
    refId: Long? = null,
) {
    // The flag is set before launch and cleared only in finally, so a repeated tap during the
    // whole round trip returns here.
    if (openingInFlight) return
    if (AppNavigator.topScreen() is com.telravo.app.features.chat.ChatScreen) return
    openingInFlight = true
    scope.launch {
        try {
            // A null session ends the coroutine without a toast, and finally still resets the
            // flag.
            val session = ShopApi.openServiceSession(
                merchantId = merchantId,
                refType = refType,
                refId = refId,
            ) ?: return@launch
            // Turning a blank ID into null lets one check cover both a missing and an empty peer.
            val peerId = session.peerUserId.takeIf { it.isNotBlank() }
            if (peerId == null) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [ShopServiceEntry] openServiceSession 未下发 peer_user_id: $session")
                }
                AppToast.show("暂时无法打开客服会话")
                return@launch
            }
            // An empty string is the single failure value, returned both when parsing fails and
            // from onError.
            val conversationId = suspendGetOneConversation(peerId)
            if (conversationId.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [ShopServiceEntry] 取会话失败 peer=$peerId")
                }
                AppToast.show("打开客服会话失败，请稍后重试")
                return@launch
            }
            // Binding happens only when the backend sent no conversation ID, and runCatching keeps
            // a failed bind from blocking the chat.
            if (session.conversationId.isBlank()) {
                runCatching { ShopApi.bindServiceConversation(peerId, conversationId) }
            }
            // The shown name falls back to the shop name when the peer nickname is blank.
            navigator.push(
                com.telravo.app.features.chat.ChatScreen(
                    conversationID = conversationId,
                    userID = peerId,
                    showName = session.peerNickname.takeIf { it.isNotBlank() } ?: session.shopName,
                    faceURL = session.peerFaceUrl,
                    merchantServicePeerUserId = peerId,
                    storefrontId = 1,
                )
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation of the scope from being reported as a failure toast.
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("\uD83D\uDFE1 [ShopServiceEntry] 打开客服会话异常: ${e.message}")
            AppToast.show("打开客服会话失败，请稍后重试")
        } finally {
            openingInFlight = false
        }
    }
}

/**
 * Role "owner" gets the merchant-side order and after-sale screens, and any other role gets the
 * buyer-side ones. Unavailable contexts and unknown types do nothing.
 */
fun openShopServiceContext(
    navigator: Navigator,
    role: String,
    context: com.telravo.app.api.model.ShopServiceContext,
) {
    if (!context.available) return
    val screen: Screen = when (context.type) {
        "goods" -> ShopGoodsDetailScreen(context.id)
        "order", "sub_order" -> if (role == "owner") MerchantOrderDetailScreen(context.id) else ShopOrderDetailScreen(context.id)
        "after_sale" -> if (role == "owner") MerchantAfterSaleDetailScreen(context.id) else ShopAfterSaleDetailScreen(context.id)
        else -> return
    }
    // This skips the push when the top screen equals the new one, so repeated taps do not stack
    // the same detail.
    if (AppNavigator.topScreen() == screen) return
    navigator.push(screen)
}

/** 等 `OpenIMConversationManager.getOneConversation` 的回调。 */
private suspend fun suspendGetOneConversation(peerUserID: String): String =
    suspendCoroutine { cont ->
        OpenIMConversationManager.getOneConversation(
            peerUserID,
            1,
            object : com.telravo.app.openim.OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    // The result is "" when the data cannot be parsed or has no conversationID.
                    cont.resume(OpenIMConversationParser.parseConversation(data)?.conversationID ?: "")
                }
                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) {
                        println("\uD83D\uDFE1 [ShopServiceEntry] getOneConversation 失败: $code $error")
                    }
                    cont.resume("")
                }
            },
        )
    }
