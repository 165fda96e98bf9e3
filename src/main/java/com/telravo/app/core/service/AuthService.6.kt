package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AuthService {

    /**
     * Volatile so the retry loop sees a logout flag set from another thread between attempts.
     */
    @Volatile
    private var _isLoggingOut = false
    private val imRecoveryMutex = Mutex()
    private var lastIssuedImToken = ""

    private class EmptyImTokenException : Exception("服务端返回空 IM token")

    // ── IM Token 自动恢复 ──────────────────────────────────

    /** IM token 刷新结果 */
    enum class ImTokenRefreshResult {
        /** 刷新成功，IM 已重连 */
        Success,
        /** 网络不可用，保留登录态等待恢复 */
        NetworkUnavailable,
        /** 业务 token 确认失效 */
        AuthInvalid,
    }

    /**
     * 处理 IM token 过期。
     * 流程：刷新 IM token → 重连 IM，最多尝试 3 次。
     *
     * @return [ImTokenRefreshResult] 精细返回刷新结果
     */
    suspend fun handleImTokenExpired(): ImTokenRefreshResult {
        // Serializes recovery so concurrent expiry events never fetch tokens or re-login OpenIM in
        // parallel; a later caller waits and then sees the earlier result.
        imRecoveryMutex.withLock {
            AppLogger.w("AuthService", "handleImTokenExpired: OpenIM token 过期，尝试刷新重连")

            if (!AccountManager.isLoggedIn()) {
                AppLogger.w("AuthService", "handleImTokenExpired: 已不在登录态，判定业务 token 失效")
                return ImTokenRefreshResult.AuthInvalid
            }

            // A caller that waited on the mutex may find IM already reconnected, so it reports
            // Success without fetching or re-logging in.
            if (OpenIMService.state == OpenIMService.State.CONNECTED && OpenIMService.loginStatus() == 3) {
                AppLogger.i("AuthService", "handleImTokenExpired: IM 已连接，跳过重复重连")
                return ImTokenRefreshResult.Success
            }

            // Only an explicit false counts as offline; a null value falls through to the refresh
            // attempts.
            if (NetworkMonitor.isAvailable.value == false) {
                AppLogger.i("AuthService", "handleImTokenExpired: 网络不可用，保留登录态，等待网络恢复后重试")
                return ImTokenRefreshResult.NetworkUnavailable
            }

            val maxAttempts = 3
            // 已拿到的 IM token 在后续重试中复用，拉取失败时为 null
            var cachedImToken: String? = null
            for (attempt in 1..maxAttempts) {
                // logout 期间停止恢复，避免与 logout 竞态
                if (_isLoggingOut) {
                    AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt: 检测到 logout 已在执行中，中断重试")
                    return ImTokenRefreshResult.AuthInvalid
                }
                // Once a token is obtained it is reused by later attempts, so only the OpenIM
                // login is retried, not the fetch.
                val imToken = cachedImToken ?: try {
                    val fetchedImToken = if (isImTokenCoolingDown()) {
                        lastIssuedImToken
                    } else {
                        AuthApi.getImToken()
                    }
                    // An empty token, including an empty cached one during cool-down, goes through
                    // the same failure handling as a failed request.
                    if (fetchedImToken.isEmpty()) throw EmptyImTokenException()
                    rememberIssuedImToken(fetchedImToken)
                    fetchedImToken
                } catch (e: Exception) {
                    AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt/$maxAttempts: IM Token 拉取失败 → ${e.message}")

                    if (!AccountManager.isLoggedIn()) {
                        AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt: 已不在登录态（业务 token 已失效）")
                        return ImTokenRefreshResult.AuthInvalid
                    }
                    if (NetworkMonitor.isAvailable.value == false) {
                        return ImTokenRefreshResult.NetworkUnavailable
                    }
                    // 401 / 423 视为业务 token 确定性失效，其余情况再向服务端确认
                    val businessTokenInvalid =
                        (e is ApiException && (e.code == 401 || e.code == 423)) || confirmBusinessTokenInvalid()
                    if (businessTokenInvalid) {
                        AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt: 业务 token 已确认失效")
                        return ImTokenRefreshResult.AuthInvalid
                    }

                    // No wait after the last attempt, so at most two 2000 ms delays in total.
                    if (attempt < maxAttempts) {
                        AppLogger.i("AuthService", "handleImTokenExpired 网络未就绪，2000ms 后重试...")
                        delay(2000L)
                    }
                    null
                }
                cachedImToken = imToken
                if (imToken == null) continue

                AccountManager.updateImToken(imToken)
                val success = tryLoginOpenIM(imToken, forceRelogin = true)
                if (success) {
                    AppLogger.i("AuthService", "handleImTokenExpired: attempt $attempt/$maxAttempts 刷新重连成功")
                    return ImTokenRefreshResult.Success
                }
                // login 失败本身不足以证明业务 token 也已失效，需再确认
                AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt/$maxAttempts: IM token 已刷新但 OpenIM 登录失败")

                if (NetworkMonitor.isAvailable.value == false) {
                    return ImTokenRefreshResult.NetworkUnavailable
                }
                if (confirmBusinessTokenInvalid()) {
                    return ImTokenRefreshResult.AuthInvalid
                }

                if (attempt < maxAttempts) {
                    delay(2000L)
                }
            }
            // 3 次重试均未成功，且业务 token 未确认失效（网络原因 / IM 服务端临时异常）
            AppLogger.w("AuthService", "handleImTokenExpired: 3 次重试均未成功，保留登录态等待网络恢复")
            // Exhausted attempts keep the login state rather than reporting AuthInvalid.
            return ImTokenRefreshResult.NetworkUnavailable
        }
    }
}
