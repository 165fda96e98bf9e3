package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.contacts.ContactsFriendCache
import com.telravo.app.features.forward.ForwardScreenModel
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.merchant.MerchantIdentityManager
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.features.profile.settings.SettingsScreenModel

/**
 * 认证服务单例
 */
object AuthService {

    /**
     * 退出登录：解绑推送、通知服务端、登出 OpenIM，
     * 然后逐项清理本地缓存（单项失败不影响后续清理），最后移除当前账号
     */
    private suspend fun doLogout() {
        // Both IDs are read before any cleanup, because the account is only removed at the very
        // end.
        val accountId = AccountManager.getCurrentAccountId()
        val serverUserId = AccountManager.getCurrentServerUserId()
        // 推送别名优先使用服务端用户 ID，缺失时退回本地账号 ID
        val aliasUserId = serverUserId.ifEmpty { accountId ?: "" }

        // Unbinding is skipped when neither the server ID nor the local account ID is available.
        if (aliasUserId.isNotEmpty()) {
            runCatching { LogoutCleaner.unbindPushAlias(aliasUserId) }
        }
        runCatching { PushManager.unregister() }

        // A failed server logout is ignored so the local logout still completes.
        try {
            AuthApi.logout()
        } catch (_: Exception) {
        }

        try {
            // OpenIM logout is awaited before the local caches and database are cleared.
            OpenIMService.logoutAwait()
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [AuthService] " + "OpenIMService.logoutAwait 异常: ${e.message}")
            }
        }

        runCatching { LogoutCleaner.clearWebViewCookies() }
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
        // Keyed by the server user ID captured at the start, which may be empty.
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { e ->
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [AuthService] " + "clearUserData 异常: ${e.message}")
                }
            }

        AppEventBus.resetReplayCache()
        // With no current account ID, every stored account is cleared instead of just one.
        if (accountId != null) {
            AccountManager.removeAccount(accountId)
        } else {
            AccountManager.clearAll()
        }
    }

}
