package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import kotlinx.coroutines.withTimeoutOrNull

object AuthService {

    // Restores a login session from local data while the network is unavailable.
    private suspend fun restoreLocalSessionOffline(): Boolean {
        val serverUserId = AccountManager.currentServerUserId
        if (serverUserId.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线本地登录跳过：没有当前账号 userId")
            }
            return false
        }
        // Status 3: the SDK is already in the logged-in state
        if (OpenIMService.loginStatus() == 3) {
            val sdkUserId = runCatching { OpenIMService.currentUserID() }.getOrDefault("")
            // An empty or unreadable SDK user ID counts as this account.
            if (sdkUserId.isEmpty() || sdkUserId == serverUserId) {
                if (AppConfig.App.debug) {
                    println("🟢 [AuthService] 离线：SDK 已是登录态（本地库可读）userID=$sdkUserId")
                }
                return true
            }
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线：SDK 登录态属于其他账号 old=$sdkUserId new=$serverUserId，先登出")
            }
            // Logout errors are ignored; the restore below runs either way.
            runCatching { OpenIMService.logoutAwait(1500) }
        }
        // A session already logged in as this account returned above without needing a cached
        // token.
        val token = AccountManager.currentImToken
        if (token.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线本地登录跳过：没有缓存的 IM Token")
            }
            return false
        }
        val restored = runCatching {
            // A timeout yields null, which fails the == true check, so a restore over 5 seconds
            // counts as not restored.
            withTimeoutOrNull(5_000L) {
                restoreLocalSessionSuccess(serverUserId, token)
            } == true
        }.getOrElse {
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线本地登录异常: ${it.message}")
            }
            false
        }
        if (AppConfig.App.debug) {
            println(
                "🟢 [AuthService] 离线本地登录${if (restored) "成功" else "未完成"}" +
                    " loginStatus=${runCatching { OpenIMService.loginStatus() }.getOrDefault(-1)}"
            )
        }
        // Success needs both a finished restore and SDK status 3; a failed status read becomes -1
        // and counts as failure.
        return restored && runCatching { OpenIMService.loginStatus() }.getOrDefault(-1) == 3
    }
}
