package com.telravo.app.core.service

import com.telravo.app.api.MineApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.AppealApprovedInfo
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.contacts.ContactsFriendCache
import com.telravo.app.features.forward.ForwardScreenModel
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.features.profile.settings.SettingsScreenModel
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 认证服务
 */
object AuthService {

    private const val TAG = "AuthService"

    /** 申诉通过提示去重 key：记录最近一次已展示弹窗对应的 reviewTime */
    private const val KEY_APPEAL_APPROVED_SHOWN = "appeal_approved_shown_time"

    /**
     * 判断是否需要展示申诉通过弹窗
     * 条件：approved=true 且 reviewTime 非空 且 reviewTime 未展示过
     */
    fun shouldShowAppealApproved(info: AppealApprovedInfo?): Boolean {
        if (info == null || !info.approved || info.reviewTime.isBlank()) return false
        val shown = SettingsManager.get(KEY_APPEAL_APPROVED_SHOWN, "")
        // The dialog shows once per reviewTime; a later approval with a new reviewTime shows it
        // again.
        return info.reviewTime != shown
    }

    /**
     * 标记申诉通过弹窗已展示
     */
    fun markAppealApprovedShown(info: AppealApprovedInfo?) {
        if (info == null || !info.approved || info.reviewTime.isBlank()) return
        SettingsManager.put(KEY_APPEAL_APPROVED_SHOWN, info.reviewTime)
    }

    // ========== 登录 ==========

    private fun friendlyLoginError(e: Exception): String {
        // Only an ApiException shows the server's text; any other exception gets the generic
        // message below.
        if (e is ApiException) {
            val serverMessage = e.serverMessage
            return if (serverMessage.isNotBlank()) {
                serverMessage
            } else {
                "操作失败"
            }
        }

        return "人气爆棚"
    }

    private enum class ServerUserIdProbe {
        Available,
        AuthInvalid,
        NetworkUnavailable
    }

    /**
     * 补齐 server_user_Id 并给出探测结果。
     * 网络不可用：无法确认 token 失效；业务 401/423：确认登录失效，需要重新认证。
     */
    private suspend fun probeServerUserId(): ServerUserIdProbe {
        if (AccountManager.getCurrentServerUserId().isNotEmpty()) {
            return ServerUserIdProbe.Available
        }
        if (!AccountManager.isLoggedIn()) {
            return ServerUserIdProbe.AuthInvalid
        }
        // An unknown network state (null) counts as online, so only an explicit false skips the
        // request.
        val online = NetworkMonitor.isAvailable.value != false
        if (!online) {
            return ServerUserIdProbe.NetworkUnavailable
        }
        try {
            // A timeout gives null instead of throwing, so a slow server never reports
            // AuthInvalid.
            val fetchResult = withTimeoutOrNull(10_000L) {
                MineApi.getInfo().code == 200
            }
            // The stored id is read again after the call, because the outcome is judged by the
            // stored id rather than by the response code.
            if (AccountManager.getCurrentServerUserId().isNotEmpty()) {
                return ServerUserIdProbe.Available
            }
            if (!AccountManager.isLoggedIn()) {
                return ServerUserIdProbe.AuthInvalid
            }
            return when (fetchResult) {
                true -> ServerUserIdProbe.NetworkUnavailable
                false, null -> ServerUserIdProbe.NetworkUnavailable
            }
        } catch (e: ApiException) {
            // Only 401 and 423 mean the login is invalid; any other server code is treated like a
            // network failure.
            return if (e.code == 401 || e.code == 423) {
                ServerUserIdProbe.AuthInvalid
            } else {
                ServerUserIdProbe.NetworkUnavailable
            }
        } catch (e: Exception) {
            return ServerUserIdProbe.NetworkUnavailable
        }
    }

    private suspend fun confirmBusinessTokenInvalid(): Boolean {
        if (!AccountManager.isLoggedIn()) return true
        val online = NetworkMonitor.isAvailable.value != false
        if (!online) return false
        // The timeout result is ignored, so a 200, a non-200 or a timeout all yield false; only an
        // ApiException with 401 or 423 confirms the token is invalid.
        return try {
            withTimeoutOrNull(8_000L) {
                MineApi.getInfo().code == 200
            }
            false
        } catch (e: ApiException) {
            e.code == 401 || e.code == 423
        } catch (e: Exception) {
            false
        }
    }

    /** 补齐业务身份 server_user_Id，返回是否已获取到。 */
    private suspend fun ensureServerUserId(): Boolean {
        if (AccountManager.getCurrentServerUserId().isNotEmpty()) return true
        try {
            MineApi.getInfo()
        } catch (e: Exception) {
            AppLogger.w(TAG, "获取用户信息失败: ${e.message}")
        }
        return AccountManager.getCurrentServerUserId().isNotEmpty()
    }

    /** loginRetry 专用的清理：accountId 与 serverUserId 需显式传入。 */
    private suspend fun doCleanupForLoginRetry(accountId: String, serverUserId: String) {
        // Each step runs in runCatching so one failing cache clear does not stop the rest of the
        // cleanup.
        runCatching { OpenIMService.logoutAwait() }
            .onFailure { e ->
                AppLogger.w(TAG, "loginRetry logoutAwait 异常: ${e.message}")
            }
        runCatching { LogoutCleaner.clearWebViewCookies() }
        runCatching { OpenIMMessageManager.clearMessageCache() }
        runCatching { MineApi.clearLocalUserCache() }
        runCatching { GiftResourceManager.clearCache() }
        runCatching { GiftEffectPlayedSyncer.clearCache() }
        runCatching { SettingsScreenModel.clearCachedSettings() }
        runCatching { ForwardScreenModel.clearRecentForwards() }
        runCatching { ContactsFriendCache.clear() }
        runCatching { PageDataCache.clear() }
        runCatching { ChatDraftStore.clearCurrent() }
        runCatching { WalletApi.clearCachedInfo() }
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { e ->
                AppLogger.w(TAG, "loginRetry clearUserData 异常: ${e.message}")
            }
        AppEventBus.resetReplayCache()
        // The account is removed last, after the user data for the explicitly passed serverUserId
        // has been cleared.
        AccountManager.removeAccount(accountId)
    }

}
