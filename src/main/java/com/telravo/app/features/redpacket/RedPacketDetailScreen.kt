/*
 * Shows the details of one red packet and lets the user claim it. A keyed effect loads the data
 * once, through singleDetail for single chats or detail otherwise. The single-chat result is
 * rebuilt as a RedPacketDetail with one receiver, so the rest of the screen reads one shape. Three
 * pieces of remembered state decide what renders: loading first, then an error view with retry if
 * detail is still null, else the content. A successful grab or claim replaces detail with the
 * server's returned value.
 */
package com.telravo.app.features.redpacket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.RedPacketDetail
import com.telravo.app.api.model.RedPacketReceiver
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.launch

/**
 * 🧧 红包详情页 — Voyager Screen
 *
 * 区分单聊/群聊:
 *   - 单聊红包: 调用 RedPacketApi.singleDetail
 *   - 群聊红包: 调用 RedPacketApi.detail
 */
class RedPacketDetailScreen(
    private val redPacketId: Long,
    private val isSingleChat: Boolean = false
) : Screen {

    /**
     * Each branch mutates the same detail and isLoading state, so the rendered section always
     * reflects the last load, retry or grab that finished.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided above this composable, so the
        // screen must be shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // Null covers both "not loaded yet" and "load failed or returned nothing"; isLoading tells
        // the two apart.
        var detail by remember { mutableStateOf<RedPacketDetail?>(null) }
        // Starts true so the first frame shows the loading view before the effect has run.
        var isLoading by remember { mutableStateOf(true) }
        // Only passed down to DetailContent; nothing here reads it to skip a second request.
        var isGrabbing by remember { mutableStateOf(false) }

        // 获取当前用户 ID
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }

        // 加载红包详情
        LaunchedEffect(redPacketId) {
            // Any exception leaves detail at null, which routes the UI to the error state with a
            // retry button.
            try {
                // In the single-chat mapping, string ids that fail toLongOrNull become 0L, count
                // is fixed at 1, and receivedCount is 1 only when status is 1. For example, status
                // 0 gives receivedCount 0 but still lists one receiver. groupId is always null
                // here, which later sends onGrab to claim.
                detail = if (isSingleChat) {
                    // 单聊红包详情：将 RedPacketSingleDetail 转为 RedPacketDetail
                    val single = RedPacketApi.singleDetail(redPacketId)
                    single?.let {
                        RedPacketDetail(
                            id = it.id.toLongOrNull() ?: 0L,
                            senderId = it.senderId.toLongOrNull() ?: 0L,
                            senderNickname = it.senderNickname,
                            senderAvatar = it.senderAvatar,
                            senderUserNo = it.senderNo,
                            senderIsPrettyNumber = it.senderIsPrettyNumber,
                            groupId = null,
                            type = it.type,
                            totalAmount = it.amount,
                            count = 1,
                            receivedCount = if (it.status == 1) 1 else 0,
                            blessing = it.blessing,
                            status = it.status,
                            amount = it.amount,
                            createTime = it.createTime,
                            receivers = listOf(
                                RedPacketReceiver(
                                    userId = it.receiverId.toLongOrNull() ?: 0L,
                                    nickname = it.receiverName,
                                    userNo = it.receiverNo,
                                    avatar = it.receiverAvatar,
                                    amount = it.amount,
                                    createdAt = it.createTime
                                )
                            )
                        )
                    }
                } else {
                    // The non-single path already returns a RedPacketDetail, or null, which also
                    // ends in the error state.
                    RedPacketApi.detail(redPacketId)
                }
            } catch (e: Exception) {
                // Failures are only printed in debug builds; the user sees the error view, not a
                // toast.
                if (AppConfig.App.debug) println("🟡 [RedPacketDetail] 加载红包详情失败: ${e.message}")
            }
            // Runs after both success and failure, so the loading view never stays up after the
            // request ends.
            isLoading = false
        }

        // 领取红包回调
        val onGrab: () -> Unit = remember(scope, this) {
            {
                // The scope comes from rememberCoroutineScope, so the request is cancelled if this
                // composable leaves the composition.
                scope.launch {
                    isGrabbing = true
                    try {
                        // 群红包调用 grab，其余调用 claim
                        val result = if (detail?.groupId != null && detail!!.groupId!! > 0) {
                            RedPacketApi.grab(redPacketId)
                        } else {
                            RedPacketApi.claim(redPacketId)
                        }
                        // A null result shows no toast and keeps the current detail, so nothing
                        // visible changes.
                        if (result != null) {
                            AppToast.show("领取成功！")
                            // The returned detail replaces the loaded one, so receivers and status
                            // update without reloading.
                            detail = result
                        }
                    } catch (e: Exception) {
                        // The debug print happens before the user message, and the message depends
                        // on the exception type.
                        if (AppConfig.App.debug) println("🟡 [RedPacketDetail] 抢红包失败: ${e.message}")
                        // 从 ApiException.serverMessage 提取服务端返回的业务错误文案
                        val errMsg = when (e) {
                            is ApiException ->
                                e.serverMessage?.ifBlank { null } ?: "领取失败"
                            else -> "网络异常，请重试"
                        }
                        // An ApiException with a null or blank serverMessage falls back to the
                        // generic failure text; for example, "   " becomes null through ifBlank
                        // and then "领取失败". Any other exception shows the network retry text.
                        AppToast.show(errMsg)
                    }
                    // Reset on both the success and the caught-error paths so the grab state does
                    // not stay on.
                    isGrabbing = false
                }
            }
        }

        // 返回
        val onBack: () -> Unit = remember(navigator) {
            { navigator.pop() }
        }

        // ——— UI ———
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBg),
            contentAlignment = Alignment.TopStart
        ) {
            // The top bar sits outside the three-way branch, so back navigation works in the
            // loading, error and content states alike.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ——— 顶部导航 ———
                TopBar(onBack = onBack)

                // Order matters: isLoading is checked first because detail is also null while
                // loading.
                if (isLoading) {
                    LoadingState()
                } else if (detail == null) {
                    // 错误状态提供重试按钮
                    val onRetry: () -> Unit = remember(scope, this@RedPacketDetailScreen) {
                        {
                            // Retry repeats the initial load inside the screen's scope instead of
                            // restarting the LaunchedEffect, whose key redPacketId has not
                            // changed.
                            scope.launch {
                                isLoading = true
                                // Clearing detail before fetching means a failed retry ends in the
                                // error state again, not on stale data.
                                detail = null
                                try {
                                    // This mapping duplicates the one in the initial load; any
                                    // field change must be made in both places to keep them
                                    // consistent.
                                    detail = if (isSingleChat) {
                                        val single = RedPacketApi.singleDetail(redPacketId)
                                        single?.let {
                                            RedPacketDetail(
                                                id = it.id.toLongOrNull() ?: 0L,
                                                senderId = it.senderId.toLongOrNull() ?: 0L,
                                                senderNickname = it.senderNickname,
                                                senderAvatar = it.senderAvatar,
                                                senderUserNo = it.senderNo,
                                                senderIsPrettyNumber = it.senderIsPrettyNumber,
                                                groupId = null,
                                                type = it.type,
                                                totalAmount = it.amount,
                                                count = 1,
                                                receivedCount = if (it.status == 1) 1 else 0,
                                                blessing = it.blessing,
                                                status = it.status,
                                                amount = it.amount,
                                                createTime = it.createTime,
                                                receivers = listOf(
                                                    RedPacketReceiver(
                                                        userId = it.receiverId.toLongOrNull() ?: 0L,
                                                        nickname = it.receiverName,
                                                        userNo = it.receiverNo,
                                                        avatar = it.receiverAvatar,
                                                        amount = it.amount,
                                                        createdAt = it.createTime
                                                    )
                                                )
                                            )
                                        }
                                    } else {
                                        RedPacketApi.detail(redPacketId)
                                    }
                                } catch (e: Exception) {
                                    if (AppConfig.App.debug) println("🟡 [RedPacketDetail] 重试失败: ${e.message}")
                                }
                                // As in the first load, loading ends whether the retry succeeded
                                // or threw.
                                isLoading = false
                            }
                        }
                    }
                    // ErrorState gets only the retry callback; the failure cause is not passed to
                    // it.
                    ErrorState(onRetry = onRetry)
                } else {
                    // ——— 详情内容 ———
                    DetailContent(
                        detail = detail!!,
                        currentUserId = currentUserId,
                        isGrabbing = isGrabbing,
                        onGrab = onGrab
                    )
                }
            }
        }
    }
}
