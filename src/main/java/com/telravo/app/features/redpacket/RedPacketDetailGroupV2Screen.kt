/*
 * Fetches one red packet's detail by id and shows a loading, error, empty or detail view depending
 * on the outcome. Three remembered state values (detail, isLoading, errorMsg) drive the view
 * choice. They are written by the first load in LaunchedEffect and by loadDetail, which the error
 * and empty views use for retry. The when block checks loading first, then error, so a stale
 * detail is never shown while a fetch is pending or failed.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.RedPacketDetail
import com.telravo.app.core.storage.AccountManager
import kotlinx.coroutines.launch

/**
 * 群聊红包详情页面
 */
class RedPacketDetailGroupV2Screen(
    private val redPacketId: Long
) : Screen {
    
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Scope is bound to this composition, so a retry still running when the screen leaves
        // composition is cancelled with it.
        val scope = rememberCoroutineScope()
        
        var detail by remember { mutableStateOf<RedPacketDetail?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        var errorMsg by remember { mutableStateOf<String?>(null) }
        
        // Read once and kept across recompositions; it is compared as a string against the sender
        // id below.
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }
        
        // Keyed on redPacketId, so the first fetch runs on entry and again only if the id changes;
        // isLoading is cleared whether the call succeeds, returns null or throws.
        LaunchedEffect(redPacketId) {
            try {
                detail = RedPacketApi.detail(redPacketId, showError = false)
                if (detail == null) {
                    errorMsg = "红包信息加载失败"
                }
            } catch (e: Exception) {
                errorMsg = "加载失败: ${e.message}"
            }
            isLoading = false
        }
        
        // Clears detail and errorMsg before fetching so the loading view replaces the previous
        // error or content during a retry.
        fun loadDetail() {
            scope.launch {
                isLoading = true
                errorMsg = null
                detail = null
                
                try {
                    detail = RedPacketApi.detail(redPacketId, showError = false)
                    if (detail == null) {
                        errorMsg = "红包信息加载失败"
                    }
                } catch (e: Exception) {
                    errorMsg = "加载失败: ${e.message}"
                }
                isLoading = false
            }
        }
        
        fun onBack() {
            navigator.pop()
        }
        
        when {
            isLoading -> {
                // 加载中状态
                LoadingView()
            }
            errorMsg != null -> {
                // 错误状态
                ErrorView(
                    message = errorMsg!!,
                    onBack = ::onBack,
                    onRetry = ::loadDetail
                )
            }
            detail == null -> {
                // 数据为空
                ErrorView(
                    message = "红包信息不存在",
                    onBack = ::onBack,
                    onRetry = ::loadDetail
                )
            }
            // Shows the empty view only when nobody has received, the viewer is not the sender and
            // status is 0. Example: senderId 42, currentUserId "7", no receivers, status 0 gives
            // EmptyView, while currentUserId "42" falls through to the detail content.
            detail?.let { det -> det.receivers.isEmpty() && det.senderId.toString() != currentUserId && det.status == 0 } == true -> {
                // 空数据状态（有红包但无领取记录）
                EmptyView(
                    onBack = ::onBack,
                    onRetry = ::loadDetail
                )
            }
            else -> {
                // 正常显示内容
                detail?.let { det ->
                    DetailContentView(
                        detail = det,
                        currentUserId = currentUserId,
                        onBack = ::onBack
                    )
                }
            }
        }
    }
}
