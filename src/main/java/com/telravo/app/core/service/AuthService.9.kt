package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AuthService {
    /**
     * Serializes every autoLogin run, so overlapping reconnect triggers cannot log in to IM twice
     * or clear the account while another run is still checking it.
     */
    private val imRecoveryMutex = Mutex()

    private enum class ServerUserIdProbe {
        Available,
        AuthInvalid,
        NetworkUnavailable,
    }

    /**
     * 自动登录。
     * 在 imRecoveryMutex 保护下依次检查 IM 状态、服务端账号和 IM Token，
     * 只有确认账号失效时才清除本地账号。
     */
    suspend fun autoLogin(): LoginResult {
        return imRecoveryMutex.withLock {
            // 0. IM SDK 是否启动好了
            if (!OpenIMService.isBooted()) {
                return@withLock LoginResult.Error("IM 服务未就绪")
            }

            // 1. 先看网络：网络不可用不能清账号，先恢复本地会话
            if (NetworkMonitor.isAvailable.value == false) {
                restoreLocalSessionOffline()
                return@withLock LoginResult.Error("网络不可用，稍后自动重连")
            }

            // 2. IM 已连上 + 已登录（loginStatus 3）→ 直接成功
            val imReady = OpenIMService.state == OpenIMService.State.CONNECTED &&
                OpenIMService.loginStatus() == 3
            if (imReady) return@withLock LoginResult.Success()

            // 3. 先确认服务端账号是否失效
            when (probeServerUserId()) {
                ServerUserIdProbe.AuthInvalid -> {
                    AccountManager.clearAll()
                    return@withLock LoginResult.Error("登录已过期，请重新登录")
                }
                // A probe that fails for network reasons keeps the local account; only AuthInvalid
                // clears it.
                ServerUserIdProbe.NetworkUnavailable ->
                    return@withLock LoginResult.Error("网络不可用，稍后自动重连")
                ServerUserIdProbe.Available -> Unit
            }

            // 4. 拿 IM Token 并登录 IM
            val imToken = ensureImToken()
            if (imToken.isEmpty()) {
                // 没有可用 IM token 不代表服务端用户失效；只有业务接口明确鉴权失败才清账号。
                if (confirmBusinessTokenInvalid()) {
                    AccountManager.clearAll()
                    return@withLock LoginResult.Error("登录已过期，请重新登录")
                }
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] autoLogin IM Token 获取失败（未确认账号失效），保留登录态等待重试")
                }
                return@withLock LoginResult.Error("网络不可用，稍后自动重连")
            }
            val loginOk = tryLoginOpenIM(imToken)

            if (loginOk) {
                // Gift resources are initialised only after IM login succeeds, never on the
                // offline or error paths.
                GiftResourceManager.init()
                // 同步送礼特效播放记录，失败不影响登录结果
                runCatching { GiftEffectPlayedSyncer.syncFromServer() }
                return@withLock LoginResult.Success()
            }

            // IM 登录失败：网络不可用时保留登录态
            if (NetworkMonitor.isAvailable.value == false) {
                return@withLock LoginResult.Error("网络不可用，稍后自动重连")
            }

            // A failed IM login alone never clears the account; only a confirmed business auth
            // failure does.
            if (confirmBusinessTokenInvalid()) {
                AccountManager.clearAll()
                return@withLock LoginResult.Error("登录已过期，请重新登录")
            }

            // Local account data is kept on this path so a later retry can log in again.
            LoginResult.Error("IM 服务连接失败，稍后自动重连")
        }
    }

}
