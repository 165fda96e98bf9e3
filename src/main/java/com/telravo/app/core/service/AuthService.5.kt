package com.telravo.app.core.service

import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEventBus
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
import com.telravo.app.features.rtc.GroupCallManager
import com.telravo.app.features.rtc.RtcCallManager
import com.telravo.app.openim.OpenIMMessageManager
import kotlin.time.TimeSource

object AuthService {
    /**
     * 切换账号前清理上一个账号的推送别名、通话状态、IM 登录态与各类本地缓存。
     * 每一步单独捕获异常，某一步失败不影响后续步骤。
     */
    suspend fun prepareForNewAccount() {
        val serverUserId = AccountManager.getCurrentServerUserId()
        // Falls back to the local account id when no server user id is known.
        val currentUserId = serverUserId.ifEmpty {
            AccountManager.getCurrentAccountId() ?: ""
        }
        if (currentUserId.isNotEmpty()) {
            runCatching { LogoutCleaner.unbindPushAlias(currentUserId) }
        }
        runCatching { RtcCallManager.resetForAccountSwitch() }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount 复位单聊通话异常 ${cause.message}")
                }
            }
        runCatching { GroupCallManager.resetForAccountSwitch() }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount 复位群聊通话异常 ${cause.message}")
                }
            }
        // Awaited, so the IM logout finishes before the message cache and local databases below
        // are cleared.
        runCatching { OpenIMService.logoutAwait() }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount logoutAwait 异常 ${cause.message}")
                }
            }
        runCatching { OpenIMMessageManager.clearMessageCache() }
        runCatching { LogoutCleaner.clearWebViewCookies() }
        // Passes the server user id as read, which may be empty; the account-id fallback above
        // applies only to the push alias.
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount clearUserData 异常 ${cause.message}")
                }
            }
        runCatching { ChatDatabaseManager.getInstance().deleteAllConversationSnapshots() }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount deleteAllConversationSnapshots 异常 ${cause.message}")
                }
            }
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
        // Not wrapped in runCatching, so an exception here reaches the caller; it runs only after
        // every earlier step has been attempted.
        AppEventBus.resetReplayCache()
    }
    /**
     * Volatile so that reads from other threads see the latest value.
     */
    @Volatile
    private var _isLoggingOut: Boolean = false
    val isLoggingOut: Boolean get() = _isLoggingOut

    private var lastIssuedImToken: String = ""
    private var lastIssuedImTokenAccountId: String = ""
    private var lastImTokenIssueMark: TimeSource.Monotonic.ValueTimeMark? = null
    private val imTokenMinIntervalMs: Long

    // 同一账号刚签发过 IM Token 且未超过最小间隔时视为冷却中
    private fun isImTokenCoolingDown(): Boolean {
        val mark = lastImTokenIssueMark ?: return false
        if (lastIssuedImToken.isEmpty()) return false
        // A different current account, or none (compared as empty), ends the cooldown at once.
        if (lastIssuedImTokenAccountId != AccountManager.getCurrentAccountId().orEmpty()) return false
        // Monotonic time, so wall-clock changes do not affect it. Strictly less than: with a 5000
        // ms interval, 4999 ms elapsed is cooling and 5000 ms is not.
        return mark.elapsedNow().inWholeMilliseconds < imTokenMinIntervalMs
    }

    private fun rememberIssuedImToken(token: String) {
        lastIssuedImToken = token
        // Records the account that was current at issue time, which the cooldown check compares
        // against.
        lastIssuedImTokenAccountId = AccountManager.getCurrentAccountId().orEmpty()
        lastImTokenIssueMark = TimeSource.Monotonic.markNow()
    }

}
