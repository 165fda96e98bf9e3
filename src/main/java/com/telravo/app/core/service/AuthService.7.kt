package com.telravo.app.core.service

import com.telravo.app.api.MineApi
import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.contacts.ContactsFriendCache
import com.telravo.app.features.forward.ForwardScreenModel
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.merchant.MerchantIdentityManager
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.notification.NotificationPollManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.features.profile.settings.SettingsScreenModel
import com.telravo.app.features.report.ReportTeamManager
import com.telravo.app.features.shopnotice.ShopNoticeManager
import com.telravo.app.openim.OpenIMMessageManager

object AuthService {

    @Volatile
    private var _isLoggingOut = false

    // ══════════════════════════════════════════════════════════════
    // 被动登出
    // 已有登出在执行时直接跳过
    // ══════════════════════════════════════════════════════════════

    suspend fun handleForcedLogout() {
        // A second forced logout that arrives while any logout is running, including one started
        // by logout(), returns here without doing any cleanup.
        if (_isLoggingOut) {
            if (AppConfig.App.debug) println("🟡 [AuthService] handleForcedLogout 跳过：logout 已在执行中")
            return
        }
        _isLoggingOut = true
        try {
            doHandleForcedLogout()
        } finally {
            // The flag is reset in finally, so a failure during cleanup does not block every later
            // forced logout.
            _isLoggingOut = false
        }
    }

    private suspend fun doHandleForcedLogout() {
        // 0. 停止业务层轮询
        NotificationPollManager.stop()
        ReportTeamManager.stop()
        PayNoticeManager.stop()
        ShopNoticeManager.stop()
        AiRoleConversationManager.stop()
        val localAccountId = AccountManager.getCurrentAccountId()
        val serverIdForClear = AccountManager.getCurrentServerUserId()
        // 优先使用 serverUserId，为空时回退到本地 accountId
        val accountId = serverIdForClear.ifEmpty { localAccountId ?: "" }

        if (AppConfig.App.debug) println("🟡 [AuthService] handleForcedLogout 开始 accountId=$localAccountId serverUserId=$serverIdForClear")

        // 1. 解绑推送
        if (accountId.isNotEmpty()) {
            // Each cleanup step is wrapped in runCatching, so one failing step does not skip the
            // ones after it, including account removal.
            runCatching { LogoutCleaner.unbindPushAlias(accountId) }
        }

        // 2. 断开 IM
        runCatching {
            // The IM logout is awaited, so it finishes before the message cache is cleared.
            OpenIMService.logoutAwait()
        }.onFailure { if (AppConfig.App.debug) println("🟡 [AuthService] forcedLogout logoutAwait 异常: ${it.message}") }

        // 3. WebView cookie
        runCatching { LogoutCleaner.clearWebViewCookies() }

        // 4. 清理缓存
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
        runCatching { MerchantSession.clear() }
        runCatching { MerchantIdentityManager.reset() }

        // 5. 在移除账号前，按 serverUserId 清空数据库中的用户数据
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverIdForClear) }
            .onFailure { if (AppConfig.App.debug) println("🟡 [AuthService] forcedLogout clearUserData 异常: ${it.message}") }

        // 6. 重置事件总线
        AppEventBus.resetReplayCache()

        // 7. 移除当前账号；没有本地账号 id 时清空全部账号
        if (localAccountId != null) {
            // This is not wrapped in runCatching, so an exception here reaches the caller.
            AccountManager.removeAccount(localAccountId)
        } else {
            AccountManager.clearAll()
        }

        if (AppConfig.App.debug) println("🟢 [AuthService] handleForcedLogout 完成")
    }

    // ══════════════════════════════════════════════════════════════
    // 执行登出清理
    // ══════════════════════════════════════════════════════════════

    suspend fun logout() {
        // The flag is set without checking it first, so forced logouts that arrive during this
        // call are skipped.
        _isLoggingOut = true
        try {
            doLogout()
        } finally {
            _isLoggingOut = false
        }
    }

}
