package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

object AuthService {

    /**
     * Polls every 200ms until OpenIM is connected and logged in (status 3), or the timeout passes.
     */
    private suspend fun awaitImConnected(timeoutMs: Long): Boolean {
        // A monotonic clock keeps the wait unaffected by wall-clock changes. A timeoutMs of 0 or
        // less returns false without checking.
        val start = kotlin.time.TimeSource.Monotonic.markNow()
        while (start.elapsedNow().inWholeMilliseconds < timeoutMs) {
            if (OpenIMService.state == OpenIMService.State.CONNECTED &&
                OpenIMService.loginStatus() == 3
            ) {
                return true
            }
            delay(200)
        }
        return false
    }

    private suspend fun tryLoginOpenIMOnce(userId: String, imToken: String): ImLoginAttempt {
        // Only the token length is printed, never the token itself.
        if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录: userID=$userId tokenLen=${imToken.length}")
        val startTime = kotlin.time.TimeSource.Monotonic.markNow()
        return try {
            // A timeout here maps to errorCode -1, a blank token to -2, and an SDK failure to its
            // parsed code.
            withTimeout(15_000) {
                OpenIMService.loginWithResult(userId, imToken).fold(
                    onSuccess = { token ->
                        AppLogger.d("AuthService", "loginWithResult 返回！tokenLen=${token.length}")
                        val elapsed = startTime.elapsedNow()
                        if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录回调: ${elapsed.inWholeMilliseconds}ms")
                        if (token.isBlank()) {
                            if (AppConfig.App.debug) println("🟡 [AuthService] OpenIM 登录返回空 token，无法建立独立 IM 会话")
                            ImLoginAttempt(false, errorCode = -2)
                        } else {
                            if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录返回真实 token")
                            AppLogger.d("AuthService", "📌 OpenIM 登录成功")
                            ImLoginAttempt(true)
                        }
                    },
                    onFailure = { error ->
                        if (error is TimeoutCancellationException) throw error
                        val msg = error.message ?: ""
                        val numericCode = msg.toIntOrNull() ?: extractOpenIMErrorCode(msg)
                        AppLogger.e("AuthService", "📌 OpenIM login failed: numericCode=$numericCode msg=$msg error=$error", error)
                        if (AppConfig.App.debug) println("🟡 [AuthService] OpenIM 登录失败: numericCode=$numericCode msg=$msg error=$error")
                        ImLoginAttempt(false, errorCode = numericCode)
                    }
                )
            }
        } catch (e: TimeoutCancellationException) {
            if (AppConfig.App.debug) println("🟡 [AuthService] OpenIM 登录超时 (15s)")
            ImLoginAttempt(false, errorCode = -1)
        }
    }

    /**
     * A message that is entirely numeric is returned as is. 0 means no code could be found.
     */
    internal fun extractOpenIMErrorCode(msg: String): Int {
        val numeric = msg.toIntOrNull()
        if (numeric != null) return numeric
        // Takes the first 4 or 5 digit run, optionally after "[" or spaces and followed by "]",
        // ":" or whitespace. For example, "[10102] token expired" gives 10102. A trailing number
        // with nothing after it does not match and yields 0.
        return Regex("""[\[\s]*?(\d{4,5})[\]:\s]""").find(msg)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    private class EmptyImTokenException : Exception("服务端返回空 IM token")

    private data class ImLoginAttempt(
        val success: Boolean,
        val errorCode: Int = 0
    )

    enum class ImTokenRefreshResult {
        Success,
        NetworkUnavailable,
        AuthInvalid
    }

    /**
     * 忘记密码结果
     */
    sealed class ForgotPasswordResult {
        data object Success : ForgotPasswordResult()
        data class Error(val message: String) : ForgotPasswordResult()
    }

    enum class LoginMode {
        Normal,
        AddAccount
    }

}
