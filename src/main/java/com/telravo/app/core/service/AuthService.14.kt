package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger

/**
 * 鉴权编排服务：Auth ↔ OpenIM 的串联层
 *
 * - 本地缓存写入由 [AccountManager] 负责，本类只做流程编排
 * - 单例：通过 `object` 全局持有
 * - 聊天模块通过 [setChatExitHandler] 注入"退出当前聊天会话"的清理闭包，本类不直接依赖聊天模块
 */
object AuthService {

    /**
     * 退出当前聊天会话的清理钩子，由聊天模块注入
     */
    private var chatExitHandler: (() -> Unit)? = null

    /** 注册/覆盖"退出当前聊天会话"的清理钩子 */
    fun setChatExitHandler(handler: (() -> Unit)?) {
        // Passing null removes the hook, and each call replaces the previous one.
        chatExitHandler = handler
    }


    /**
     * 登录 & 注册共享的 IM 接入主流程
     *
     * 执行顺序：
     * 1. 清理推送离线注册（失败忽略）
     * 2. AccountManager.saveLoginData 写本地
     * 3. 尝试登录 OpenIM；失败时，若允许空 IM Token 且响应中 IM Token 为空则跳过，
     *    否则抛出 [AuthApiService.AuthException]（message = imLoginFailureMessage）
     *
     * 业务 Token 在 OpenIM 登录前已入库，OpenIM 登录失败不会回滚
     */
    private suspend fun completeLoginFlow(
        response: AuthApiService.AuthCommonResponse,
        nickname: String,
        allowEmptyImToken: Boolean,
        imLoginFailureMessage: String
    ): AuthApiService.AuthCommonResponse {
        // 先清理推送离线注册，失败不影响登录
        try {
            PushService.clearOfflinePushRegistration()
        } catch (e: Throwable) {}

        // 第一步：持久化登录数据
        AccountManager.saveLoginData(
            serverUserId = response.serverUserId,
            imToken = response.imToken,
            token = response.token,
            expire = response.expire,
            inviteCode = response.inviteCode ?: "",
            nickname = nickname,
            verifyCode = response.verifyCode,
            pwdExpired = response.pwdExpired
        )

        // 第二步：登录 OpenIM
        val openimReady = tryLoginOpenIM(response.imToken, forceRelogin = false)

        // 第三步：只有允许空 IM Token 且确实没有 IM Token 时，才可以跳过 IM 登录失败
        val canSkipImLogin = allowEmptyImToken && response.imToken.isEmpty()
        // If OpenIM is not ready, the response is still returned only when IM login may be skipped
        // and the response's IM token is empty. Every other failure throws after the login data
        // has already been saved.
        if (!openimReady) {
            if (canSkipImLogin) {
                // 没有 IM Token，直接返回登录数据
                val logger = AppLogger
                if (AppConfig.App.debug) {
                    println("🔴 [AuthService] 游客登录 OpenIM 自动登录失败（无 IMToken），跳过（可重试，后续触发自动登录）")
                }
            } else {
                throw AuthApiService.AuthException(
                    message = imLoginFailureMessage,
                    code = -1
                )
            }
        }
        // The same response object that was passed in is returned.
        return response
    }

    /**
     * 尝试登录 OpenIM，返回是否已有可用会话
     *
     * - forceRelogin：先 logoutAwait 拆掉现有会话再登录
     * - SDK 已登录（loginStatus=3）且 userID 与当前账号一致：state=CONNECTED 直接复用；
     *   否则最多等待 8s 自行重连，仍未建连则 logoutAwait 后重登
     * - SDK 已登录但 userID 不一致：先 logoutAwait 旧会话再登录
     * - 登录返回 10102（会话已存在）：复用现有会话
     * - 返回 1004 或 1501..1507（IM Token 失效/被踢）：清除缓存并重新拉取 IM Token 后再试
     * - 其余失败：logoutAwait 后再试一次
     *
     * 不抛异常，失败返回 false
     */
    private suspend fun tryLoginOpenIM(imToken: String, forceRelogin: Boolean): Boolean {
        val serverUserID = AccountManager.currentServerUserId
        // Without a server user id there is nothing to log in as, so this returns false without
        // touching the SDK. The caller then throws unless a guest with an empty IM token may skip.
        if (serverUserID.isEmpty()) {
            return false
        }

        // The forced path skips every status check and always tears the session down before the
        // first attempt.
        if (forceRelogin) {
            val logger4 = AppLogger
            if (AppConfig.App.debug) {
                val message =
                    "🟡 [AuthService] OpenIM 强制重建会话（forceRelogin） userID=" +
                    "$serverUserID loginStatus=${OpenIMService.loginStatus()} state=${OpenIMService.getState()}"
                println(message)
            }
            try {
                OpenIMService.logoutAwait()
            } catch (e: Throwable) {}
        } else if (OpenIMService.loginStatus() == 3) {
            // If reading the SDK user id throws, "" is used. It can never equal the non-empty
            // serverUserID, so the stale-session logout path runs.
            val aliveUserID = try {
                OpenIMService.currentUserID()
            } catch (e: Throwable) {
                ""
            }
            if (aliveUserID != serverUserID) {
                // SDK 中残留的是其他账号的会话，先退出
                val logger1 = AppLogger
                if (AppConfig.App.debug) {
                    val message = "🟡 [AuthService] " +
                        "OpenIM 旧登录态残留 oldUserID=$aliveUserID newUserID=$serverUserID，先 logout 旧会话再重登"
                    println(message)
                }
                try {
                    OpenIMService.logoutAwait()
                } catch (e: Throwable) {}
            } else if (OpenIMService.getState() == OpenIMService.State.CONNECTED) {
                val logger3 = AppLogger
                if (AppConfig.App.debug) {
                    val message = "🟢 [AuthService] " +
                         "OpenIM 已登录且 state=CONNECTED，复用连接 userID=" + serverUserID
                    println(message)
                }
                return true
            } else {
                // 同一账号已登录但尚未连接：给 SDK 8s 自行重连
                if (awaitImConnected(timeoutMs = 8_000L)) {
                    val logger5 = AppLogger
                    if (AppConfig.App.debug) {
                        val message = "🟢 [AuthService] " +
                             "OpenIM 自行重连成功，复用会话（未拆建）userID=" + serverUserID
                        println(message)
                    }
                    return true
                }
                // 8s 仍未建链，视为会话已死，logoutAwait 后重建
                val logger6 = AppLogger
                if (AppConfig.App.debug) {
                    val message = "🟡 [AuthService] " +
                             "OpenIM loginStatus=3 但等待 8s 仍未建链（state=" + OpenIMService.getState() + "），判定会话已死，拆掉重建 userID=" + serverUserID
                    println(message)
                }
                try {
                    OpenIMService.logoutAwait()
                } catch (e: Throwable) {}
            }
        }

        // 先用传入的 imToken 登录
        val firstAttempt = tryLoginOpenIMOnce(serverUserID, imToken)
        if (firstAttempt.success) return true

        // 10102：会话已存在，复用现有会话
        if (firstAttempt.errorCode == 10102) {
            val logger13 = AppLogger
            if (AppConfig.App.debug) {
                val message = "🟢 [AuthService] " +
                     "OpenIM 登录返回 10102（会话已存在），复用现有会话，等待 SDK 自行建连 userID=" + serverUserID
                println(message)
            }
            return true
        }

        // 1004、1501..1507 视为 IM Token 失效：清缓存 + 重新拉取 IM Token，用新 Token 再试一次
        val needRefresh = firstAttempt.errorCode == 1004 || firstAttempt.errorCode in 1501..1507
        var lastAttempt = firstAttempt
        var retryToken = imToken
        if (needRefresh) {
            val logger7 = AppLogger
            if (AppConfig.App.debug) {
                val message = "🟡 [AuthService] " +
                     "OpenIM 登录失败 code=" + firstAttempt.errorCode + "（IM Token 已失效/被踢），清除缓存并重新拉取 userID=" + serverUserID
                println(message)
            }

            // 清除现有 Token 并拉取新的
            AccountManager.updateImToken("")
            val newToken = ensureImToken(forceRefresh = true)
            if (newToken.isEmpty()) {
                val logger8 = AppLogger
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] 需要换 Token，但拉取新 IM Token 失败（可能业务 Token 已过期）")
                }
            } else {
                // 用新 Token 再登一次
                val secondAttempt = tryLoginOpenIMOnce(serverUserID, newToken)
                if (secondAttempt.success) {
                    val logger9 = AppLogger
                    if (AppConfig.App.debug) {
                        val message = "🟢 [AuthService] " +
                             "刷新 IM Token 后重登成功（原 code=" +
                             "" + firstAttempt.errorCode + " 已消除）userID=" + serverUserID
                        println(message)
                    }
                    return true
                }
                val logger10 = AppLogger
                if (AppConfig.App.debug) {
                    val message = "🟡 [AuthService] " +
                         "刷新 Token 后仍失败 code=" + secondAttempt.errorCode + "，继续走 SDK 重启重试 userID=" + serverUserID
                    println(message)
                }
                lastAttempt = secondAttempt
                retryToken = newToken
            }
        }

        // 兜底：logoutAwait 让 SDK 重启后再试一次
        val logger11 = AppLogger
        if (AppConfig.App.debug) {
            val message = "🟡 [AuthService] " +
                 "OpenIM 登录失败 (code=" + lastAttempt.errorCode + ")，执行 SDK 全量重启（logoutAwait + 自动 reboot）后重试 userID=" + serverUserID
            println(message)
        }
        // A failing logout is only logged, and the final attempt still runs.
        try {
            OpenIMService.logoutAwait()
        } catch (e: Throwable) {
            val logger12 = AppLogger
            if (AppConfig.App.debug) {
                val message = "🟡 [AuthService] " +
                    "logoutAwait 异常: " + e.message
                println(message)
            }
        }
        // This third attempt is the last one, and its result is returned as is. It uses the
        // refreshed token only when the refresh produced one.
        return tryLoginOpenIMOnce(serverUserID, retryToken).success
    }
}
