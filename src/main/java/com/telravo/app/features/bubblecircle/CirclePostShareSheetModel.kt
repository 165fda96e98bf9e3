/*
 * Drives the share sheet for one circle post: it loads up to ten recent conversations as targets,
 * forwards the post to the chosen one, and records a share reward. The list, the loading flag and
 * the sending key are Compose snapshot state, so the UI redraws as they change. All async work
 * runs on the host scope. A successful shareTo calls markShared, whose flag makes the reward be
 * requested once per model instance.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.features.chat.productshare.ShareTarget
import com.telravo.app.features.chat.productshare.loadRecentConversations
import com.telravo.app.features.chat.productshare.toShareTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 圈子帖子分享面板逻辑。
 *
 * 用途：承载分享面板的「最近会话加载 / 转发发送 / 分享积分（recordShareOnce）幂等标记」。
 */
class CirclePostShareSheetModel(private val post: CirclePostItem, private val hostScope: CoroutineScope) {
    /**
     * Filled only by loadRecents; conversations whose toShareTarget gives null are dropped before
     * the list is cut to 10.
     */
    val recents: SnapshotStateList<ShareTarget> = mutableStateListOf()

    var isLoading by mutableStateOf(false)
        private set

    /// 正在发送的会话 key，用于禁用避免重复点击
    var sendingKey by mutableStateOf<String?>(null)
        private set

    /// 本面板内是否已记录过「分享加积分」，避免重复记录
    private var shareRecorded = false

    fun loadRecents() {
        // A non-empty list means it was already loaded, so it is never reloaded; isLoading blocks
        // a second load while one runs.
        if (recents.isNotEmpty() || isLoading || !OpenIMService.isBooted()) return
        // 仅在 IM 已登录（状态 3）时加载
        if (OpenIMService.loginStatus() != 3) return
        isLoading = true
        hostScope.launch {
            try {
                val conversations = loadRecentConversations()
                recents.clear()
                recents.addAll(conversations.mapNotNull { it.toShareTarget() }.take(10))
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [CircleShareSheet] " + "加载最近会话失败: ${e.message}")
                }
            } finally {
                isLoading = false
            }
        }
    }

    /// 把【圈子帖子卡片】转发到【一个会话】；成功后记一次分享积分、弹提示，并通知外层关闭。
    ///
    /// - Parameters:
    ///   - target: 选中的会话（用户/群）
    ///   - onSuccess: 发送成功回调（外层负责 dismiss sheet）
    fun shareTo(target: ShareTarget, onSuccess: () -> Unit) {
        // Any send in flight blocks every target, not only the one being sent.
        if (sendingKey != null) return
        if (!AccessGate.checkSocial()) return

        // A group is sent with an empty userID and a user with an empty groupID; if the chosen ID
        // is blank, nothing is sent.
        val userID = if (target.isGroup) "" else target.userID
        val groupID = if (target.isGroup) target.groupID else ""
        if (userID.isBlank() && groupID.isBlank()) {
            AppToast.show("这个会话暂时发不了消息")
            return
        }
        sendingKey = target.key
        hostScope.launch {
            try {
                val ok = CirclePostShareSender.sendTo(post, userID, groupID)
                if (ok) {
                    AppToast.show("已分享给 ${target.showName}")
                    // 分享成功后记录一次分享积分
                    markShared()
                    onSuccess()
                } else {
                    AppToast.show("发送失败，请稍后重试")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [CircleShareSheet] " + "发送异常: ${e.message}")
                }
                AppToast.show("发送失败，请稍后重试")
            } finally {
                // Cleared after success, failure or exception, so taps work again.
                sendingKey = null
            }
        }
    }

    /// 标记已分享加积分 —— 幂等：本面板只对该帖记录一次
    fun markShared() {
        if (shareRecorded) return
        // The flag is set before launching, so recordShareOnce is requested at most once even if
        // that call fails.
        shareRecorded = true
        hostScope.launch { CirclePostShareSender.recordShareOnce(post.id) }
    }
}
