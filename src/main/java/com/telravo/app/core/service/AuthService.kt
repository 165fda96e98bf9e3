/*
 * Runs sign-in, registration, account switching, logout and IM-session recovery on top of the auth
 * API, AccountManager and OpenIMService. Each login entry point calls the API and then hands the
 * response to handleLoginResponse. That method saves the account, resolves the server user id,
 * merges accounts, gets an IM token through ensureImToken, opens OpenIM through tryLoginOpenIM and
 * then starts the background managers. autoLogin and handleImTokenExpired share imRecoveryMutex,
 * so only one recovery runs at a time, and neither clears accounts unless the business token is
 * confirmed rejected. The logout paths raise _isLoggingOut, which stops the recovery loop. The
 * last issued IM token, its account and its issue time are kept here so that forced refreshes
 * within 30 seconds reuse one token.
 */
package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.AppealApprovedInfo
import com.telravo.app.api.model.LoginResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.contacts.ContactsFriendCache
import com.telravo.app.features.forward.ForwardScreenModel
import com.telravo.app.features.gift.GiftEffectPlayedSyncer
import com.telravo.app.features.gift.GiftResourceManager
import com.telravo.app.features.home.conversation.OfficialServiceStore
import com.telravo.app.features.merchant.MerchantIdentityManager
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.notification.NotificationPollManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.features.profile.settings.SettingsScreenModel
import com.telravo.app.features.report.ReportTeamManager
import com.telravo.app.features.rtc.GroupCallManager
import com.telravo.app.features.rtc.RtcCallManager
import com.telravo.app.features.shopnotice.ShopNoticeManager
import com.telravo.app.openim.OpenIMMessageManager
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 鉴权编排服务：Auth ↔ OpenIM 的串联层
 *
 * - 本地缓存写入由 [AccountManager] 负责，本类只做流程编排
 * - 单例：通过 `object` 全局持有
 * - 聊天模块通过 [setChatExitHandler] 注入"退出当前聊天会话"的清理闭包，本类不直接依赖聊天模块
 */
object AuthService {

    /**
     * OpenIM login error code that tryLoginOpenIM reads as "session already exists". It reports
     * success on this code instead of retrying or refreshing the token.
     */
    private const val ERR_LOGIN_REPEAT = 10102

    private const val KEY_APPEAL_APPROVED_SHOWN_TIME = "appeal_approved_shown_time"

    /**
     * Monotonic mark of when the last IM token was issued, so wall-clock changes cannot stretch or
     * shrink the cooldown. It stays null until rememberIssuedImToken first runs, and while it is
     * null isImTokenCoolingDown returns false.
     */
    private var lastImTokenIssueMark: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * The token from the last issue. During the cooldown, ensureImToken and handleImTokenExpired
     * hand it back instead of calling the server. While it is empty there is no cooldown.
     */
    private var lastIssuedImToken: String = ""

    /**
     * Account that was current when lastIssuedImToken was issued. The cooldown applies only while
     * that same account is current, so after a switch the next forced refresh always goes to the
     * server.
     */
    private var lastIssuedImTokenAccountId: String = ""

    /**
     * Minimum gap between forced IM token issues for one account. A forced refresh 12 000 ms after
     * the last issue reuses the old token, while one at 31 000 ms asks the server for a new one.
     */
    private val imTokenMinIntervalMs = 30_000L

    /** 密码登录 */
    suspend fun loginByPassword(
        phone: String,
        password: String,
        captchaVerifyParam: String? = null
    ): LoginResult {
        return try {
            val resp = AuthApi.loginPass(phone, password, DeviceInfo.getDeviceId(), captchaVerifyParam)
            // When the server asks for device verification, the ticket goes back to the caller
            // together with the phone and login type. Nothing is saved locally and
            // handleLoginResponse is not reached.
            if (resp.needDeviceAuth) {
                return LoginResult.NeedDeviceAuth(resp.deviceAuthTicket, phone, AccountManager.LoginType.PASSWORD)
            }
            // The raw phone number is passed on, and handleLoginResponse turns it into the
            // phone-based account id because the login type is PASSWORD.
            handleLoginResponse(resp, phone, AccountManager.LoginType.PASSWORD)
        } catch (e: Exception) {
            // Any exception other than cancellation, whether from the network or from
            // handleLoginResponse, becomes an Error carrying a friendly message instead of
            // propagating.
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /** 完成注册后的登录流程 */
    suspend fun completeRegisterLogin(resp: LoginResponse, phone: String): LoginResult {
        return try {
            // Registration has already returned a LoginResponse, so no API call is made here. Only
            // the shared login flow runs, keyed by phone as a PASSWORD login.
            handleLoginResponse(resp, phone, AccountManager.LoginType.PASSWORD)
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /** 发送短信验证码 */
    suspend fun sendSmsCode(
        phone: String,
        type: String,
        captchaVerifyParam: String? = null
    ): SendCodeResult {
        return try {
            // The captcha parameter is passed through unchanged. On success the server's
            // verifyCode field is returned to the caller as it is.
            val response = AuthApi.sendCode(phone, type, captchaVerifyParam = captchaVerifyParam)
            if (response.success) {
                SendCodeResult.Success(response.verifyCode)
            } else {
                // A response that did not throw but has success set to false gets a fixed generic
                // message, not any server text.
                SendCodeResult.Error("验证码发送失败")
            }
        } catch (e: Exception) {
            SendCodeResult.Error(friendlyLoginError(e))
        }
    }

    /** 发送邮箱验证码 */
    suspend fun sendEmailCode(email: String, type: String = "0"): SendCodeResult {
        return try {
            // Same success and failure mapping as sendSmsCode. The type defaults to "0" when the
            // caller gives none.
            val response = AuthApi.sendEmailCode(email, type)
            if (response.success) {
                SendCodeResult.Success(response.verifyCode)
            } else {
                SendCodeResult.Error("验证码发送失败")
            }
        } catch (e: Exception) {
            SendCodeResult.Error(friendlyLoginError(e))
        }
    }

    /** 短信验证码登录 */
    suspend fun loginBySmsCode(phone: String, code: String): LoginResult {
        return try {
            // Mirrors loginByPassword but records SMS_CODE. handleLoginResponse also keys that
            // type by phone, so both methods land on the same local account for one number.
            val resp = AuthApi.loginCode(phone, code, DeviceInfo.getDeviceId())
            if (resp.needDeviceAuth) {
                return LoginResult.NeedDeviceAuth(resp.deviceAuthTicket, phone, AccountManager.LoginType.SMS_CODE)
            }
            handleLoginResponse(resp, phone, AccountManager.LoginType.SMS_CODE)
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * Log tag used by ensureServerUserId and doCleanupForLoginRetry. Other methods pass the
     * literal name directly.
     */
    private const val TAG = "AuthService"

    /** 申诉通过提示去重 key：记录最近一次已展示弹窗对应的 reviewTime */
    private const val KEY_APPEAL_APPROVED_SHOWN = "appeal_approved_shown_time"

    /**
     * 判断是否需要展示申诉通过弹窗
     * 条件：approved=true 且 reviewTime 非空 且 reviewTime 未展示过
     */
    fun shouldShowAppealApproved(info: AppealApprovedInfo?): Boolean {
        // Without approval or a review time there is nothing to show or to tell apart from earlier
        // dialogs, so the answer is false.
        if (info == null || !info.approved || info.reviewTime.isBlank()) return false
        val shown = SettingsManager.get(KEY_APPEAL_APPROVED_SHOWN, "")
        // Only the review time of the last shown dialog is stored. If "A" is stored, an incoming
        // "A" stays hidden and a later "B" shows again.
        return info.reviewTime != shown
    }

    /**
     * 标记申诉通过弹窗已展示
     */
    fun markAppealApprovedShown(info: AppealApprovedInfo?) {
        if (info == null || !info.approved || info.reviewTime.isBlank()) return
        // Uses the same guard as shouldShowAppealApproved, so an unapproved or timeless info never
        // overwrites the stored review time.
        SettingsManager.put(KEY_APPEAL_APPROVED_SHOWN, info.reviewTime)
    }

    // ========== 登录 ==========

    private fun friendlyLoginError(e: Exception): String {
        // Cancellation is rethrown, not turned into a message.
        if (e is CancellationException) throw e
        // A server error carrying a non-blank message shows that message to the user. A blank one
        // falls back to a generic failure text.
        if (e is ApiException) {
            val serverMessage = e.serverMessage
            return if (serverMessage.isNotBlank()) {
                serverMessage
            } else {
                "操作失败"
            }
        }

        // Any other exception, such as an I/O failure, gets one fixed fallback text. The
        // exception's own message is never shown.
        return "人气爆棚"
    }

    /**
     * 补齐 server_user_Id 并给出探测结果。
     * 网络不可用：无法确认 token 失效；业务 401/423：确认登录失效，需要重新认证。
     */
    private suspend fun probeServerUserId(): ServerUserIdProbe {
        // Fast path: once the id is cached, no network call is made.
        if (AccountManager.getCurrentServerUserId().isNotEmpty()) {
            return ServerUserIdProbe.Available
        }
        // Without a login there is no business token to ask the server with, so this is reported
        // as AuthInvalid.
        if (!AccountManager.isLoggedIn()) {
            return ServerUserIdProbe.AuthInvalid
        }
        // A null availability value counts as online. Only an explicit false skips the network
        // probe.
        val online = NetworkMonitor.isAvailable.value != false
        if (!online) {
            return ServerUserIdProbe.NetworkUnavailable
        }
        try {
            // getInfo is bounded by 10 s, and its return value is not used. The code then reads
            // the id from AccountManager again instead of taking it from the response.
            val fetchResult = withTimeoutOrNull(10_000L) {
                MineApi.getInfo().let { true }
            }
            if (AccountManager.getCurrentServerUserId().isNotEmpty()) {
                return ServerUserIdProbe.Available
            }
            // The login state is read again after the call, so a logout that happened during the
            // fetch is reported as AuthInvalid.
            if (!AccountManager.isLoggedIn()) {
                return ServerUserIdProbe.AuthInvalid
            }
            // Still no id while still logged in is reported as NetworkUnavailable, whether or not
            // getInfo finished within the timeout.
            return when (fetchResult) {
                true -> ServerUserIdProbe.NetworkUnavailable
                false, null -> ServerUserIdProbe.NetworkUnavailable
            }
        } catch (e: ApiException) {
            // Only 401 and 423 count as proof that the login is invalid. Any other server code or
            // exception is treated as transient, so the caller keeps the account.
            return if (e.code == 401 || e.code == 423) {
                ServerUserIdProbe.AuthInvalid
            } else {
                ServerUserIdProbe.NetworkUnavailable
            }
        } catch (e: Exception) {
            return ServerUserIdProbe.NetworkUnavailable
        }
    }

    /**
     * Returns true only when there is no login at all or getInfo fails with 401/423. Offline, a
     * timeout, a normal reply and any other error all return false, which tells callers to keep
     * the account.
     */
    private suspend fun confirmBusinessTokenInvalid(): Boolean {
        if (!AccountManager.isLoggedIn()) return true
        val online = NetworkMonitor.isAvailable.value != false
        // Offline the token cannot be checked, so it is never reported as invalid.
        if (!online) return false
        return try {
            withTimeoutOrNull(8_000L) {
                MineApi.getInfo().let { true }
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
        // Returns at once when the id is already cached, with no network call.
        if (AccountManager.getCurrentServerUserId().isNotEmpty()) return true
        try {
            MineApi.getInfo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG, "获取用户信息失败: ${e.message}")
        }
        return AccountManager.getCurrentServerUserId().isNotEmpty()
    }

    /** loginRetry 专用的清理：accountId 与 serverUserId 需显式传入。 */
    private suspend fun doCleanupForLoginRetry(accountId: String, serverUserId: String) {
        // Every step runs in its own runCatching, so one failing cache does not stop the rest.
        // Only the OpenIM logout and the database clear log their failures.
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
        // Uses the server user id the caller read before cleanup, because the account is removed
        // only at the end of this method.
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { e ->
                AppLogger.w(TAG, "loginRetry clearUserData 异常: ${e.message}")
            }
        // The replay-cache reset and the account removal are outside runCatching, so an exception
        // from either propagates to handleLoginResponse.
        AppEventBus.resetReplayCache()
        AccountManager.removeAccount(accountId)
    }

    /**
     * 退出当前聊天会话的清理钩子，由聊天模块注入
     */
    private var chatExitHandler: (() -> Unit)? = null

    /** 注册/覆盖"退出当前聊天会话"的清理钩子 */
    fun setChatExitHandler(handler: (() -> Unit)?) {
        // A later call replaces the stored closure, and passing null removes it.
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
            // Anything thrown, Throwable included, is swallowed, so push cleanup can never block
            // the login.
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
        // When OpenIM did not come up, the call returns normally only if empty IM tokens are
        // allowed and the response carried no IM token. With allowEmptyImToken true but a
        // non-empty token, it still throws.
        if (!openimReady) {
            if (canSkipImLogin) {
                // 没有 IM Token，直接返回登录数据
                if (AppConfig.App.debug) {
                    println("🔴 [AuthService] 游客登录 OpenIM 自动登录失败（无 IMToken），跳过（可重试，后续触发自动登录）")
                }
            } else {
                // The login data saved above stays in AccountManager even though this throws.
                throw AuthApiService.AuthException(
                    message = imLoginFailureMessage,
                    code = -1
                )
            }
        }
        // The response is returned unchanged.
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
    private suspend fun tryLoginOpenIM(imToken: String, forceRelogin: Boolean = false): Boolean {
        // Without a current server user id there is no one to log in as, so the method returns
        // false before touching the SDK.
        val serverUserID = AccountManager.currentServerUserId
        if (serverUserID.isEmpty()) {
            return false
        }

        // A forced relogin always tears down the current SDK session and skips every reuse check
        // below.
        if (forceRelogin) {
            if (AppConfig.App.debug) {
                val message =
                    "🟡 [AuthService] OpenIM 强制重建会话（forceRelogin） userID=" +
                    "$serverUserID loginStatus=${OpenIMService.loginStatus()} state=${OpenIMService.state}"
                println(message)
            }
            try {
                OpenIMService.logoutAwait()
            } catch (e: Throwable) {}
        } else if (OpenIMService.loginStatus() == 3) {
            // If reading the SDK's user id fails, the empty result differs from the non-empty
            // serverUserID, so the old session is logged out.
            val aliveUserID = try {
                OpenIMService.currentUserID()
            } catch (e: Throwable) {
                ""
            }
            if (aliveUserID != serverUserID) {
                // SDK 中残留的是其他账号的会话，先退出
                if (AppConfig.App.debug) {
                    val message = "🟡 [AuthService] " +
                        "OpenIM 旧登录态残留 oldUserID=$aliveUserID newUserID=$serverUserID，先 logout 旧会话再重登"
                    println(message)
                }
                try {
                    OpenIMService.logoutAwait()
                } catch (e: Throwable) {}
            } else if (OpenIMService.state == OpenIMService.State.CONNECTED) {
                if (AppConfig.App.debug) {
                    val message = "🟢 [AuthService] " +
                         "OpenIM 已登录且 state=CONNECTED，复用连接 userID=" + serverUserID
                    println(message)
                }
                return true
            } else {
                // 同一账号已登录但尚未连接：给 SDK 8s 自行重连
                if (awaitImConnected(timeoutMs = 8_000L)) {
                    if (AppConfig.App.debug) {
                        val message = "🟢 [AuthService] " +
                             "OpenIM 自行重连成功，复用会话（未拆建）userID=" + serverUserID
                        println(message)
                    }
                    return true
                }
                // 8s 仍未建链，视为会话已死，logoutAwait 后重建
                if (AppConfig.App.debug) {
                    val message = "🟡 [AuthService] " +
                             "OpenIM loginStatus=3 但等待 8s 仍未建链（state=" + OpenIMService.state + "），判定会话已死，拆掉重建 userID=" + serverUserID
                    println(message)
                }
                // Once this logout completes, the method falls through to a fresh login with the
                // given token.
                try {
                    OpenIMService.logoutAwait()
                } catch (e: Throwable) {}
            }
        }

        // 先用传入的 imToken 登录
        val firstAttempt = tryLoginOpenIMOnce(serverUserID, imToken)
        if (firstAttempt.success) return true

        // 10102：会话已存在，复用现有会话
        if (firstAttempt.errorCode == ERR_LOGIN_REPEAT) {
            if (AppConfig.App.debug) {
                val message = "🟢 [AuthService] " +
                     "OpenIM 登录返回 10102（会话已存在），复用现有会话，等待 SDK 自行建连 userID=" + serverUserID
                println(message)
            }
            return true
        }

        // 1004、1501..1507 视为 IM Token 失效：清缓存 + 重新拉取 IM Token，用新 Token 再试一次
        val needRefresh = firstAttempt.errorCode == 1004 || firstAttempt.errorCode in 1501..1507
        // These hold what the final fallback uses. When a refreshed token was obtained, the
        // fallback retries with it; otherwise it retries with the original token.
        var lastAttempt = firstAttempt
        var retryToken = imToken
        if (needRefresh) {
            if (AppConfig.App.debug) {
                val message = "🟡 [AuthService] " +
                     "OpenIM 登录失败 code=" + firstAttempt.errorCode + "（IM Token 已失效/被踢），清除缓存并重新拉取 userID=" + serverUserID
                println(message)
            }

            // 清除现有 Token 并拉取新的
            AccountManager.updateImToken("")
            // The cached token is cleared first, so a failing fetch does not leave the rejected
            // token stored. Within 30 s of the last issue for this account, this returns that same
            // earlier token instead of a new one.
            val newToken = ensureImToken(forceRefresh = true)
            // No new token: the second attempt is skipped, but the fallback below still runs with
            // the original token.
            if (newToken.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] 需要换 Token，但拉取新 IM Token 失败（可能业务 Token 已过期）")
                }
            } else {
                // 用新 Token 再登一次
                val secondAttempt = tryLoginOpenIMOnce(serverUserID, newToken)
                if (secondAttempt.success) {
                    if (AppConfig.App.debug) {
                        val message = "🟢 [AuthService] " +
                             "刷新 IM Token 后重登成功（原 code=" +
                             "" + firstAttempt.errorCode + " 已消除）userID=" + serverUserID
                        println(message)
                    }
                    return true
                }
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
        if (AppConfig.App.debug) {
            val message = "🟡 [AuthService] " +
                 "OpenIM 登录失败 (code=" + lastAttempt.errorCode + ")，执行 SDK 全量重启（logoutAwait + 自动 reboot）后重试 userID=" + serverUserID
            println(message)
        }
        try {
            // Only logged on failure; the final attempt runs either way.
            OpenIMService.logoutAwait()
        } catch (e: Throwable) {
            if (AppConfig.App.debug) {
                val message = "🟡 [AuthService] " +
                    "logoutAwait 异常: " + e.message
                println(message)
            }
        }
        // Final attempt, whose result is returned. At most three tryLoginOpenIMOnce calls happen
        // per invocation: first, refreshed and fallback.
        return tryLoginOpenIMOnce(serverUserID, retryToken).success
    }

    /**
     * 微信授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByWechat(authCode: String): LoginResult {
        return try {
            val resp = AuthApi.loginByWechat(authCode)
            // The account id comes from AccountManager, not from the server response.
            val accountId = AccountManager.wechatAccountId()
            // setupRequired is checked before isPhoneBound. Both the setup branch and the unbound
            // branch need the temporary token to continue, so a missing token is an error there.
            if (resp.setupRequired) {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.WECHAT, setupRequired = true)
            } else if (resp.isPhoneBound) {
                // Only an account that already has a bound phone goes through the full login flow.
                handleLoginResponse(resp, accountId, AccountManager.LoginType.WECHAT)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.WECHAT)
            }
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 抖音授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByDouyin(authCode: String): LoginResult {
        return try {
            // Same branching as loginByWechat, using the Douyin account id and login type.
            val resp = AuthApi.loginByDouyin(authCode)
            val accountId = AccountManager.douyinAccountId()
            if (resp.setupRequired) {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.DOUYIN, setupRequired = true)
            } else if (resp.isPhoneBound) {
                handleLoginResponse(resp, accountId, AccountManager.LoginType.DOUYIN)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.DOUYIN)
            }
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 苹果授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByApple(
        authorizationCode: String,
        identityToken: String,
        userIdentifier: String
    ): LoginResult {
        return try {
            val resp = AuthApi.loginByApple(authorizationCode, identityToken, userIdentifier)
            // Unlike the other third-party paths, the account id is derived from the caller's
            // userIdentifier.
            val accountId = AccountManager.appleAccountId(userIdentifier)
            if (resp.setupRequired) {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.APPLE, setupRequired = true)
            } else if (resp.isPhoneBound) {
                // This is the only third-party path that passes userIdentifier on to
                // handleLoginResponse, which stores it with the account.
                handleLoginResponse(resp, accountId, AccountManager.LoginType.APPLE, userIdentifier)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.APPLE)
            }
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 第三方登录后绑定手机号，成功后完成登录。
     *
     * @param tempToken  第三方授权返回的临时 Token
     * @param accountId  AccountManager 账号标识
     * @param loginType  第三方登录方式
     * @param phone      要绑定的手机号
     * @param code       短信验证码
     * @param confirmBind 是否确认绑定（服务端返回 409 时需确认）
     */
    suspend fun bindPhoneForThirdParty(
        tempToken: String,
        accountId: String,
        loginType: AccountManager.LoginType,
        phone: String,
        code: String,
        confirmBind: Boolean = false
    ): LoginResult {
        return try {
            // tempToken is the one handed out in NeedBindPhone. confirmBind starts false and is
            // sent as true after a 409.
            val resp = AuthApi.bindPhone(phone, code, tempToken, confirmBind)
            // The ban check comes before the token check, so a banned response without a token
            // still reports Banned.
            if (resp.isBanned) return LoginResult.Banned
            if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
            handleLoginResponse(resp, accountId, loginType)
        } catch (e: ApiException) {
            // 409 means the phone needs explicit confirmation, and the caller answers by calling
            // again with confirmBind set to true. Other server errors show the server message or a
            // bind-failure text.
            if (e.code == 409) LoginResult.NeedConfirmBind(phone)
            else LoginResult.Error(e.serverMessage.ifEmpty { "绑定手机号失败" })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-server errors show the raw exception message when there is one.
            LoginResult.Error(e.message ?: "绑定手机号失败")
        }
    }

    /**
     * 补全第三方登录信息：绑定手机号 + 设置密码
     * @param confirmBind 是否确认绑定该手机号
     */
    suspend fun completeThirdPartySetup(
        tempToken: String,
        accountId: String,
        loginType: AccountManager.LoginType,
        phone: String,
        code: String,
        password: String,
        confirmBind: Boolean
    ): LoginResult {
        return try {
            // Binds the phone and sets a password in one call, then follows the same ban, token
            // and login steps as bindPhoneForThirdParty.
            val response = AuthApi.completeThirdPartySetup(phone, code, password, tempToken, confirmBind)
            if (response.isBanned) return LoginResult.Banned
            if (response.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
            handleLoginResponse(response, accountId, loginType)
        } catch (e: ApiException) {
            // 409 → 需要用户确认绑定该手机号
            if (e.code == 409) {
                return LoginResult.NeedConfirmBind(phone)
            }
            // Other server errors go through friendlyLoginError, which may show the server message
            // or a fallback.
            return LoginResult.Error(friendlyLoginError(e))
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 用已有的 token 与 shopToken 直接完成登录。
     */
    suspend fun completeDeviceLogin(token: String, shopToken: String, phone: String, loginType: AccountManager.LoginType): LoginResult {
        return try {
            // No API call is made. A LoginResponse is built from just the two tokens and run
            // through the shared login flow.
            val response = LoginResponse(token, shopToken)
            handleLoginResponse(response, phone, loginType)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoginResult.Error(e.message ?: "人气爆棚")
        }
    }

    /** 设备变更后，短信验证 + 实名恢复 */
    suspend fun recoverDevice(
        phone: String,
        code: String,
        realName: String,
        idCardNo: String
    ): LoginResult {
        return try {
            // Sends the real-name details together with the current device id. The result is
            // stored as an SMS_CODE login keyed by phone.
            val response = AuthApi.deviceAuthRecover(
                phone = phone,
                code = code,
                realName = realName,
                idCardNo = idCardNo,
                deviceId = DeviceInfo.getDeviceId()
            )
            handleLoginResponse(response, phone, AccountManager.LoginType.SMS_CODE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoginResult.Error(e.message ?: "恢复失败，请重试")
        }
    }

    // ==================== 忘记密码 ====================

    suspend fun forgotPassword(account: String, code: String, password: String): ForgotPasswordResult {
        return try {
            // The response is not inspected: any call that does not throw counts as success.
            AuthApi.forgot(account, code, password)
            ForgotPasswordResult.Success
        } catch (e: Exception) {
            ForgotPasswordResult.Error(friendlyLoginError(e))
        }
    }

    // ==================== 短信验证码注册 ====================

    suspend fun registerByPhone(phone: String, code: String, password: String): RegisterResult {
        return try {
            val response = AuthApi.registerByPhone(phone, code, password, DeviceInfo.getDeviceId())
            // The registration response goes through the full login flow, so a successful
            // registration leaves the user logged in with IM connected.
            val loginResult = handleLoginResponse(response, phone, AccountManager.LoginType.SMS_CODE)
            // handleLoginResponse returns only Success, Error or Banned. The remaining branches
            // exist because a when used as an expression over a sealed class must be exhaustive.
            when (loginResult) {
                is LoginResult.Success -> RegisterResult.Success
                is LoginResult.Error -> RegisterResult.Error(loginResult.message)
                is LoginResult.Banned -> RegisterResult.Error("该账号已被封禁，请联系客服")
                is LoginResult.NeedBindPhone -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedConfirmBind -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedDeviceAuth -> RegisterResult.Error("注册失败，请重试")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RegisterResult.Error(e.message ?: "人气爆棚")
        }
    }

    // ========== Register ==========

    /** 邮箱注册 */
    suspend fun registerByEmail(email: String, code: String, password: String): RegisterResult {
        return try {
            val result = AuthApi.registerByEmail(email, code, password, DeviceInfo.getDeviceId())
            // The email is passed as accountIdOrPhone with type SMS_CODE, so handleLoginResponse
            // applies phoneAccountId to the email address.
            when (val status = handleLoginResponse(result, email, AccountManager.LoginType.SMS_CODE)) {
                is LoginResult.Success -> RegisterResult.Success
                is LoginResult.Error -> RegisterResult.Error(status.message)
                is LoginResult.Banned -> RegisterResult.Error("该账号已被封禁，请联系客服")
                is LoginResult.NeedBindPhone -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedConfirmBind -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedDeviceAuth -> RegisterResult.Error("注册失败，请重试")
            }
        } catch (e: Exception) {
            RegisterResult.Error(friendlyLoginError(e))
        }
    }

    // ========== Account Switch ==========

    suspend fun switchAccount(accountId: String): LoginResult {
        val expiredTip = "该账号在别处登录，请重新登录"
        // An unknown id fails at once, without touching the current session.
        val account = AccountManager.getAccount(accountId) ?: return LoginResult.Error("账号不存在")
        val currentAccountId = AccountManager.getCurrentAccountId()

        // 已经是当前账号且 OpenIM 已登录（状态 3）→ 直接成功
        if (currentAccountId == accountId && OpenIMService.loginStatus() == 3) {
            // Already the active account with the SDK logged in: no cleanup and no network calls.
            return LoginResult.Success()
        }

        // 预检：业务 token 是否被拒绝
        val tokenRejected = isBusinessTokenRejected(account.token)
        if (tokenRejected) {
            return LoginResult.Error(expiredTip, true)
        }

        // Must run before switchToAccount, because prepareForNewAccount reads the outgoing
        // account's ids to unbind push and clear its data.
        prepareForNewAccount()
        AccountManager.switchToAccount(accountId)
        // The server user id has to be known before IM login, since tryLoginOpenIM returns false
        // without it.
        if (!ensureServerUserId()) return LoginResult.Error("获取用户信息失败，请重试")
        // A second profile fetch whose failure is only logged. The switch continues either way.
        runCatching { MineApi.getInfo() }.onFailure { e ->
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] " + "switchAccount getInfo 失败: ${e.message}")
            }
        }

        // A forced fetch. The cooldown reuses a token only if one was issued for this same account
        // within 30 s.
        val imTokenStr = ensureImToken(forceRefresh = true)
        var imOk = false
        var needReauth = false
        if (imTokenStr.isNotEmpty()) {
            imOk = tryLoginOpenIM(imTokenStr)
        } else {
            // 没拿到 IM token 时，判断是否因业务 token 失效需要重新登录
            needReauth = isBusinessTokenRejected(AccountManager.getCurrentToken())
        }

        // needReauth can be true only when no IM token was fetched. An OpenIM failure with a token
        // always reports a connection error with needRelogin false.
        if (!imOk) {
            return LoginResult.Error(
                if (needReauth) expiredTip else "IM 服务连接失败，请重试",
                needReauth
            )
        }

        // Same post-login startup as handleLoginResponse, plus a ProfileUpdated event before
        // AccountChanged.
        GiftResourceManager.init()
        NotificationPollManager.start()
        ReportTeamManager.start()
        PayNoticeManager.start()
        AiRoleConversationManager.start()
        OfficialServiceStore.load()
        MineServicesManager.load()
        runCatching { GiftEffectPlayedSyncer.syncFromServer() }
        AppEventBus.post(AppEvent.ProfileUpdated)
        AppEventBus.post(AppEvent.AccountChanged)
        PushManager.register()

        if (AppConfig.App.debug) {
            println("🟢 [AuthService] " + "switchAccount 成功 accountId=$accountId loginType=${account.loginType}")
        }
        return LoginResult.Success()
    }

    /**
     * 切换账号前清理上一个账号的推送别名、通话状态、IM 登录态与各类本地缓存。
     * 每一步单独捕获异常，某一步失败不影响后续步骤。
     */
    suspend fun prepareForNewAccount() {
        // Read before any cleanup, because later steps may clear the current user's data.
        val serverUserId = AccountManager.getCurrentServerUserId()
        // The push alias uses the server id, or the local account id when the server id is empty.
        // When both are missing, unbinding is skipped.
        val currentUserId = serverUserId.ifEmpty {
            AccountManager.getCurrentAccountId() ?: ""
        }
        if (currentUserId.isNotEmpty()) {
            runCatching { LogoutCleaner.unbindPushAlias(currentUserId) }
        }
        // Both call managers are reset before the OpenIM logout, and each failure is only printed
        // in debug builds.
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
        runCatching { OpenIMService.logoutAwait() }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount logoutAwait 异常 ${cause.message}")
                }
            }
        runCatching { OpenIMMessageManager.clearMessageCache() }
        runCatching { LogoutCleaner.clearWebViewCookies() }
        // Clears data for the captured server id, which is empty when the id was never resolved.
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { cause ->
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] prepareForNewAccount clearUserData 异常 ${cause.message}")
                }
            }
        // All conversation snapshots are deleted, not just those of one user.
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
        // The outgoing account stays stored; the caller is responsible for switching away from it.
        AppEventBus.resetReplayCache()
    }
    /**
     * Volatile so a flag set by one logout coroutine is seen by the retry loop in
     * handleImTokenExpired running on another thread.
     */
    @Volatile
    private var _isLoggingOut: Boolean = false
    /**
     * Renames the property getter on the JVM so it does not clash with the isLoggingOut() function
     * below. Both read the same flag.
     */
    @get:JvmName("isLoggingOutValue")
    val isLoggingOut: Boolean get() = _isLoggingOut

    fun isLoggingOut(): Boolean = _isLoggingOut

    /**
     * Only ever tried with tryLock, so a second forced logout while one is running is dropped, not
     * queued.
     */
    private val forcedLogoutMutex = Mutex()


    // 同一账号刚签发过 IM Token 且未超过最小间隔时视为冷却中
    private fun isImTokenCoolingDown(): Boolean {
        // No cooldown before the first issue, or when the last issued token is empty.
        val mark = lastImTokenIssueMark ?: return false
        if (lastIssuedImToken.isEmpty()) return false
        // A token issued for another account never counts as cooling down.
        if (lastIssuedImTokenAccountId != AccountManager.getCurrentAccountId().orEmpty()) return false
        // Issued 12 000 ms ago gives 12 000 < 30 000, which is true; issued 30 000 ms ago gives
        // false.
        return mark.elapsedNow().inWholeMilliseconds < imTokenMinIntervalMs
    }

    private fun rememberIssuedImToken(token: String) {
        // Both callers pass only non-empty tokens. Calling this again with the reused token
        // restarts the 30 s window.
        lastIssuedImToken = token
        lastIssuedImTokenAccountId = AccountManager.getCurrentAccountId().orEmpty()
        lastImTokenIssueMark = TimeSource.Monotonic.markNow()
    }

    /**
     * Turns an empty token into an exception, so handleImTokenExpired's catch treats it like a
     * failed fetch.
     */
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
        // The whole recovery holds imRecoveryMutex, which autoLogin shares. A second caller
        // suspends until the first finishes instead of skipping.
        imRecoveryMutex.withLock {
            AppLogger.w("AuthService", "handleImTokenExpired: OpenIM token 过期，尝试刷新重连")

            // No login means no business token to fetch with, so the result is AuthInvalid
            // straight away.
            if (!AccountManager.isLoggedIn()) {
                AppLogger.w("AuthService", "handleImTokenExpired: 已不在登录态，判定业务 token 失效")
                return ImTokenRefreshResult.AuthInvalid
            }

            // Another path may already have reconnected while this call waited for the mutex; then
            // nothing is done.
            if (OpenIMService.state == OpenIMService.State.CONNECTED && OpenIMService.loginStatus() == 3) {
                AppLogger.i("AuthService", "handleImTokenExpired: IM 已连接，跳过重复重连")
                return ImTokenRefreshResult.Success
            }

            // Only an explicit false stops here. An unknown value proceeds to the retry loop.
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
                    // Once a logout has started, the loop stops and reports AuthInvalid so nothing
                    // logs back in.
                    return ImTokenRefreshResult.AuthInvalid
                }
                // After one successful fetch the token is kept, and later attempts only retry the
                // login.
                val imToken = cachedImToken ?: try {
                    // During the cooldown the previous token is reused without a network call.
                    // rememberIssuedImToken then restarts the window.
                    val fetchedImToken = if (isImTokenCoolingDown()) {
                        lastIssuedImToken
                    } else {
                        AuthApi.getImToken()
                    }
                    // An empty result is thrown, so it goes through the same handling as a failed
                    // fetch.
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
                    // Confirmed invalid through 401/423 or a server check: the method gives up
                    // with AuthInvalid instead of retrying.
                    if (businessTokenInvalid) {
                        AppLogger.w("AuthService", "handleImTokenExpired attempt $attempt: 业务 token 已确认失效")
                        return ImTokenRefreshResult.AuthInvalid
                    }

                    // The 2 s delay runs only between attempts, never after the third.
                    if (attempt < maxAttempts) {
                        AppLogger.i("AuthService", "handleImTokenExpired 网络未就绪，2000ms 后重试...")
                        delay(2000L)
                    }
                    // Null leaves cachedImToken null, so the next attempt fetches again.
                    null
                }
                cachedImToken = imToken
                if (imToken == null) continue

                // Stored before the login, so AccountManager holds the token the SDK is given.
                AccountManager.updateImToken(imToken)
                // Every attempt tears down and rebuilds the SDK session.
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
                // A login failure alone does not prove the business token is dead, so the server
                // is asked. Only a confirmed 401/423 ends the loop with AuthInvalid.
                if (confirmBusinessTokenInvalid()) {
                    return ImTokenRefreshResult.AuthInvalid
                }

                if (attempt < maxAttempts) {
                    delay(2000L)
                }
            }
            // 3 次重试均未成功，且业务 token 未确认失效（网络原因 / IM 服务端临时异常）
            AppLogger.w("AuthService", "handleImTokenExpired: 3 次重试均未成功，保留登录态等待网络恢复")
            // Worst case is three attempts with two 2 s pauses, plus each login's own timeouts.
            // The account is kept.
            return ImTokenRefreshResult.NetworkUnavailable
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 被动登出
    // 已有登出在执行时直接跳过
    // ══════════════════════════════════════════════════════════════

    suspend fun handleForcedLogout() {
        // Skips when any logout is running, including logout(), which sets the flag without taking
        // the mutex.
        if (_isLoggingOut || !forcedLogoutMutex.tryLock()) {
            if (AppConfig.App.debug) println("🟡 [AuthService] handleForcedLogout 跳过：logout 已在执行中")
            return
        }
        // The flag is set only after the lock is acquired, and both are released in finally even
        // if cleanup throws.
        _isLoggingOut = true
        try {
            doHandleForcedLogout()
        } finally {
            _isLoggingOut = false
            forcedLogoutMutex.unlock()
        }
    }

    private suspend fun doHandleForcedLogout() {
        // 0. 停止业务层轮询
        NotificationPollManager.stop()
        // All background pollers are stopped before any session or cache state is cleared.
        ReportTeamManager.stop()
        PayNoticeManager.stop()
        ShopNoticeManager.stop()
        AiRoleConversationManager.stop()
        // Both ids are read before anything is removed, because the cleanup below needs them and
        // step 7 deletes the account.
        val localAccountId = AccountManager.getCurrentAccountId()
        val serverIdForClear = AccountManager.getCurrentServerUserId()
        // 优先使用 serverUserId，为空时回退到本地 accountId
        val accountId = serverIdForClear.ifEmpty { localAccountId ?: "" }

        // Unlike doLogout, this path does not call the server logout or unregister push; it only
        // unbinds the alias.
        if (AppConfig.App.debug) println("🟡 [AuthService] handleForcedLogout 开始 accountId=$localAccountId serverUserId=$serverIdForClear")

        // 1. 解绑推送
        if (accountId.isNotEmpty()) {
            // The alias falls back to the local account id when the server id is empty, and is
            // skipped when both are missing.
            runCatching { LogoutCleaner.unbindPushAlias(accountId) }
        }

        // 2. 断开 IM
        runCatching {
            // Failures are only printed in debug builds, and the remaining cleanup continues.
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
            // Only the current account is removed; other stored accounts remain.
            AccountManager.removeAccount(localAccountId)
        } else {
            // Without a current account id, every stored account is wiped.
            AccountManager.clearAll()
        }

        if (AppConfig.App.debug) println("🟢 [AuthService] handleForcedLogout 完成")
    }

    // ══════════════════════════════════════════════════════════════
    // 执行登出清理
    // ══════════════════════════════════════════════════════════════

    suspend fun logout() {
        // Unlike handleForcedLogout, no lock is taken; the flag alone makes concurrent forced
        // logouts skip and stops recovery retries.
        _isLoggingOut = true
        try {
            doLogout()
        } finally {
            // Reset in finally, so a failed logout does not leave recovery blocked.
            _isLoggingOut = false
        }
    }

    /**
     * 退出登录：解绑推送、通知服务端、登出 OpenIM，
     * 然后逐项清理本地缓存（单项失败不影响后续清理），最后移除当前账号
     */
    private suspend fun doLogout() {
        // Both ids are read first, because removeAccount at the end discards them.
        val accountId = AccountManager.getCurrentAccountId()
        val serverUserId = AccountManager.getCurrentServerUserId()
        // 推送别名优先使用服务端用户 ID，缺失时退回本地账号 ID
        val aliasUserId = serverUserId.ifEmpty { accountId ?: "" }

        // Skipped when neither a server id nor a local account id exists.
        if (aliasUserId.isNotEmpty()) {
            runCatching { LogoutCleaner.unbindPushAlias(aliasUserId) }
        }
        runCatching { PushManager.unregister() }

        try {
            // The server logout runs while the account is still stored, before local removal. Any
            // failure is ignored, so offline logout still completes locally.
            AuthApi.logout()
        } catch (_: Exception) {
        }

        try {
            // Only Exception is caught here, and failures are printed in debug builds alone.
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
        // Clears database rows for the server id captured at the start, which may be empty.
        runCatching { ChatDatabaseManager.getInstance().clearUserData(serverUserId) }
            .onFailure { e ->
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [AuthService] " + "clearUserData 异常: ${e.message}")
                }
            }

        AppEventBus.resetReplayCache()
        // Only the current account is removed; clearAll runs only when no current id exists.
        if (accountId != null) {
            AccountManager.removeAccount(accountId)
        } else {
            AccountManager.clearAll()
        }
    }

    /**
     * Shared by autoLogin and handleImTokenExpired. kotlinx Mutex is not reentrant, so neither may
     * call the other while holding it.
     */
    private val imRecoveryMutex = Mutex()


    /**
     * 自动登录。
     * 在 imRecoveryMutex 保护下依次检查 IM 状态、服务端账号和 IM Token，
     * 只有确认账号失效时才清除本地账号。
     */
    suspend fun autoLogin(): LoginResult {
        return imRecoveryMutex.withLock {
            // 0. IM SDK 是否启动好了
            if (!OpenIMService.isBooted()) {
                // When the SDK has not booted, nothing is checked or cleared. Unlike
                // handleLoginResponse, this does not boot it.
                return@withLock LoginResult.Error("IM 服务未就绪")
            }

            // 1. 先看网络：网络不可用不能清账号，先恢复本地会话
            if (NetworkMonitor.isAvailable.value == false) {
                // The restore result is ignored. The method reports offline either way so the
                // caller retries later, and the account is never cleared here.
                restoreLocalSessionOffline()
                return@withLock LoginResult.Error("网络不可用，稍后自动重连")
            }

            // 2. IM 已连上 + 已登录（loginStatus 3）→ 直接成功
            val imReady = OpenIMService.state == OpenIMService.State.CONNECTED &&
                OpenIMService.loginStatus() == 3
            // Already connected and logged in: success without any network call.
            if (imReady) return@withLock LoginResult.Success()

            // 3. 先确认服务端账号是否失效
            when (probeServerUserId()) {
                ServerUserIdProbe.AuthInvalid -> {
                    // clearAll removes every stored account, not only the current one.
                    AccountManager.clearAll()
                    return@withLock LoginResult.Error("登录已过期，请重新登录")
                }
                ServerUserIdProbe.NetworkUnavailable ->
                    return@withLock LoginResult.Error("网络不可用，稍后自动重连")
                ServerUserIdProbe.Available -> Unit
            }

            // 4. 拿 IM Token 并登录 IM
            val imToken = ensureImToken()
            // Without forceRefresh the cached token is used first. Empty means nothing was cached
            // and the fetch failed or returned nothing.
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
            // A normal (non-forced) login, so a live session for the same user is reused when
            // possible.
            val loginOk = tryLoginOpenIM(imToken)

            if (loginOk) {
                // Gift resources are initialised only on this path. The other managers started in
                // handleLoginResponse are not started here.
                GiftResourceManager.init()
                // 同步送礼特效播放记录，失败不影响登录结果
                runCatching { GiftEffectPlayedSyncer.syncFromServer() }
                return@withLock LoginResult.Success()
            }

            // IM 登录失败：网络不可用时保留登录态
            if (NetworkMonitor.isAvailable.value == false) {
                // Network lost during the attempt: the login state is kept.
                return@withLock LoginResult.Error("网络不可用，稍后自动重连")
            }

            // Accounts are cleared only when the server confirms 401/423, never just because IM
            // failed.
            if (confirmBusinessTokenInvalid()) {
                AccountManager.clearAll()
                return@withLock LoginResult.Error("登录已过期，请重新登录")
            }

            // IM failed with the network up and the token not rejected: a retryable error, and the
            // account is kept.
            LoginResult.Error("IM 服务连接失败，稍后自动重连")
        }
    }

    // Restores a login session from local data while the network is unavailable.
    private suspend fun restoreLocalSessionOffline(): Boolean {
        // Without a current server user id there is nothing to restore.
        val serverUserId = AccountManager.currentServerUserId
        if (serverUserId.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线本地登录跳过：没有当前账号 userId")
            }
            return false
        }
        // Status 3: the SDK is already in the logged-in state
        if (OpenIMService.loginStatus() == 3) {
            // An empty SDK user id is accepted as matching, the same as an equal id.
            val sdkUserId = runCatching { OpenIMService.currentUserID() }.getOrDefault("")
            if (sdkUserId.isEmpty() || sdkUserId == serverUserId) {
                if (AppConfig.App.debug) {
                    println("🟢 [AuthService] 离线：SDK 已是登录态（本地库可读）userID=$sdkUserId")
                }
                return true
            }
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线：SDK 登录态属于其他账号 old=$sdkUserId new=$serverUserId，先登出")
            }
            // A session for another user is logged out, with any failure ignored, before restoring
            // with this account's cached token.
            runCatching { OpenIMService.logoutAwait(1500) }
        }
        // Only the cached token is used; offline, no fetch is attempted.
        val token = AccountManager.currentImToken
        if (token.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [AuthService] 离线本地登录跳过：没有缓存的 IM Token")
            }
            return false
        }
        // The restore is bounded by 5 s. A timeout gives null, which does not equal true, so
        // restored is false; a thrown error is also false.
        val restored = runCatching {
            withTimeoutOrNull(5_000L) {
                restoreOfflineSession(serverUserId, token)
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
        // Both the restore result and loginStatus 3 are required; restore true with status 1 gives
        // false. The only caller ignores the value.
        return restored && runCatching { OpenIMService.loginStatus() }.getOrDefault(-1) == 3
    }

    private suspend fun handleLoginResponse(
        resp: LoginResponse,
        accountIdOrPhone: String,
        loginType: AccountManager.LoginType,
        userIdentifier: String = "",  // 登录用户标识（手机号或账号）
    ): LoginResult {
        // The ban check comes before the token check, so nothing is stored for a banned account.
        if (resp.isBanned) {
            return LoginResult.Banned
        }
        if (resp.token.isEmpty()) {
            return LoginResult.Error("服务端未返回有效 Token，请重试")
        }

        // 密码登录 / 验证码登录：使用手机号作为账号主键，实现多端同账号
        // 其他登录方式：直接使用传入的 accountIdOrPhone
        val (accountId, phone) = when (loginType) {
            // PASSWORD and SMS_CODE map the phone to phoneAccountId and keep the phone. Every
            // other type uses the given id as it is and stores no phone.
            AccountManager.LoginType.PASSWORD,
            AccountManager.LoginType.SMS_CODE -> {
                val pid = AccountManager.phoneAccountId(accountIdOrPhone)
                pid to accountIdOrPhone
            }
            else -> accountIdOrPhone to ""
        }

        // 保存账号（初步存储）
        AccountManager.saveAccount(
            accountId = accountId,
            token = resp.token,
            shopToken = resp.shopToken,
            loginType = loginType,
            phone = phone,
            userIdentifier = userIdentifier,
        )

        // 懒加载初始化 OpenIM SDK
        OpenIMService.ensureBooted()

        // 确保 IM token 可用
        AppLogger.d("\uD83D\uDFE2 [AuthService] \u2192 \u83B7\u53D6 IM Token...")

        // 先获取 serverUserId（后续合并账号需要）
        val humanExtracted = ensureServerUserId()
        // Without a server user id, accounts cannot be merged, so the account just saved is
        // removed.
        if (!humanExtracted) {
            AccountManager.removeAccount(accountId)
            return LoginResult.Error("获取用户信息失败，请重试")
        }

        // 根据 serverUserId 合并账号
        AccountManager.mergeAccountsByServerUserId()

        // 合并后可能账号 ID 变了，获取最新的
        var idAfterMerge = AccountManager.getCurrentAccountId() ?: accountId

        // Not forced, so a cached IM token is used when present.
        val imToken = ensureImToken()
        if (imToken.isNotEmpty()) {
            val imOk = tryLoginOpenIM(imToken)
            if (!imOk) {
                // The account saved above is kept even though IM failed here.
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
        } else {
            // IM token 首次获取失败，执行彻底退出清理后重试
            AppLogger.w("\uD83D\uDFE1 [AuthService] IM Token 首次获取失败，执行彻底退出清理后重试")
            // Read before cleanup, because doCleanupForLoginRetry removes the account that holds
            // this id.
            val oldServerUserId = AccountManager.getCurrentServerUserId()
            // Wipes IM, caches and database rows and removes the merged account, so the retry
            // starts from a clean state.
            doCleanupForLoginRetry(idAfterMerge, oldServerUserId)

            // 重新保存账号
            AccountManager.saveAccount(
                accountId = idAfterMerge,
                token = resp.token,
                shopToken = resp.shopToken,
                loginType = loginType,
                phone = phone,
                userIdentifier = userIdentifier,
            )
            // 退出清理后重新获取 serverUserId
            val userExtracted2 = ensureServerUserId()
            if (!userExtracted2) {
                // The re-saved account is removed again when no server user id can be obtained.
                AccountManager.removeAccount(idAfterMerge)
                return LoginResult.Error("获取用户信息失败，请重试")
            }
            // Merged again because the account was re-saved under idAfterMerge, and the current id
            // is re-read afterwards.
            AccountManager.mergeAccountsByServerUserId()
            idAfterMerge = AccountManager.getCurrentAccountId() ?: idAfterMerge
            // 延迟 2 秒后强制刷新 IM token 重试
            delay(2000)
            // Forced after the 2 s pause. A token issued for this account within 30 s is reused
            // instead of fetched.
            val retryImToken = ensureImToken(forceRefresh = true)
            if (retryImToken.isEmpty()) {
                // Retry failures call clearAll, removing every stored account, not only this one.
                AccountManager.clearAll()
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
            val retryImOk = tryLoginOpenIM(retryImToken)
            if (!retryImOk) {
                AccountManager.clearAll()
                return LoginResult.Error("IM 服务连接失败，请重试")
            }
        }

        // 启动登录后的各项后台服务并加载数据
        GiftResourceManager.init()
        // Pollers and stores start only after IM login succeeded, on either path.
        NotificationPollManager.start()
        ReportTeamManager.start()
        PayNoticeManager.start()
        AiRoleConversationManager.start()
        OfficialServiceStore.load()
        MineServicesManager.load()

        // ── 从服务器同步礼物特效播放状态 ──
        // 失败不影响登录流程
        runCatching {
            GiftEffectPlayedSyncer.syncFromServer()
        }

        // 通知账号已变更
        AppEventBus.post(AppEvent.AccountChanged)

        // 推送注册
        PushManager.register()

        // Carries the appeal, profile and setup flags through to the caller. Success built
        // elsewhere uses the defaults.
        return LoginResult.Success(
            appealApproved = resp.appealApproved,
            profileCompleted = resp.profileCompleted,
            setupRequired = resp.setupRequired,
        )
    }

    /**
     * 轻量预检业务 token：服务端返回 401（或抛出 ApiException(401)）视为已失效；
     * 空 token 与其他异常均按未失效处理。
     */
    private suspend fun isBusinessTokenRejected(token: String): Boolean {
        // An empty token is reported as not rejected, so switchAccount goes on to its full flow.
        if (token.isEmpty()) return false
        return try {
            // tokenOverride checks the given token instead of the active session's, so a stored
            // account can be tested without switching to it.
            val response = ToolsRequest.get(
                "/mine/getInfo",
                showError = false,
                silentAuth = true,
                tokenOverride = token,
            )
            // Only 401 counts here, whereas confirmBusinessTokenInvalid also treats 423 as
            // invalid.
            response.code == 401
        } catch (error: ApiException) {
            error.code == 401
        } catch (error: Exception) {
            AppLogger.warn("AuthService", "token 预检失败（按未失效处理）: ${error.message}")
            false
        }
    }

    /**
     * 拉取 IM Token。
     *
     * @param forceRefresh 是否强制刷新。
     *   - **false（默认）**：本地已缓存 IM Token → 直接返回缓存，**不打后端**。
     *   - **true**：无视缓存、重新向后端签发。
     *
     * 冷却窗口（[imTokenMinIntervalMs]）仅节流 `forceRefresh` 的连续签发：
     * 冷却期内直接复用上一次签发的 Token。
     * 获取失败时返回空字符串。
     */
    private suspend fun ensureImToken(forceRefresh: Boolean = false): String {
        // 默认：本地缓存优先（不打后端）
        if (!forceRefresh) {
            // The default path returns the cached token without a network call. It falls through
            // only when the cache is empty.
            AccountManager.currentImToken.takeIf { it.isNotEmpty() }?.let { return it }
        }

        // 冷却期内：复用上一次签发的 Token
        if (forceRefresh && isImTokenCoolingDown()) {
            AppLogger.debug("AuthService", "IM Token 冷却期内复用 ${imTokenMinIntervalMs / 1000}s 前签发的 Token（避免把上一枚踢死）")
            // The reused token is written back because tryLoginOpenIM clears the stored token just
            // before forcing a refresh.
            AccountManager.updateImToken(lastIssuedImToken)
            return lastIssuedImToken
        }

        return try {
            val result = AuthApi.getImToken()
            // An empty result is neither remembered nor stored, and the empty string goes back to
            // the caller.
            if (result.isNotEmpty()) {
                rememberIssuedImToken(result)
                AccountManager.updateImToken(result)
            }
            result
        } catch (error: Exception) {
            // Failures are logged and turned into an empty result. Callers treat empty as "no
            // token".
            AppLogger.warn("AuthService", "IM Token 获取失败: ${error.message}")
            // 失败时返回空字符串，不降级到本地 Token
            ""
        }
    }

    /**
     * Polls every 200ms until OpenIM is connected and logged in (status 3), or the timeout passes.
     */
    private suspend fun awaitImConnected(timeoutMs: Long): Boolean {
        // Polls every 200 ms; with 8 000 ms that is about 40 checks before giving up.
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
        // Only the token length is logged, not the token itself.
        if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录: userID=$userId tokenLen=${imToken.length}")
        val startTime = kotlin.time.TimeSource.Monotonic.markNow()
        return try {
            // Bounded by 15 s. A timeout thrown from onFailure is rethrown so the catch below maps
            // it to code -1.
            withTimeout(15_000) {
                OpenIMService.loginWithResult(userId, imToken).fold(
                    onSuccess = { token ->
                        AppLogger.d("AuthService", "loginWithResult 返回！tokenLen=${token.length}")
                        val elapsed = startTime.elapsedNow()
                        if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录回调: ${elapsed.inWholeMilliseconds}ms")
                        if (token.isBlank()) {
                            if (AppConfig.App.debug) println("🟡 [AuthService] OpenIM 登录返回空 token，无法建立独立 IM 会话")
                            // A blank token from the SDK counts as failure with code -2, which
                            // matches none of the retry rules in tryLoginOpenIM.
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
            // A timeout is reported as code -1, so tryLoginOpenIM goes straight to the
            // logout-and-retry fallback.
            ImLoginAttempt(false, errorCode = -1)
        }
    }

    internal fun extractOpenIMErrorCode(msg: String): Int {
        val numeric = msg.toIntOrNull()
        if (numeric != null) return numeric
        // Takes the first 4–5 digit number, optionally after "[" or spaces and followed by "]",
        // ":" or whitespace. "[1501] expired" gives 1501, "code 10102: dup" gives 10102, and no
        // match gives 0.
        return Regex("""[\[\s]*?(\d{4,5})[\]:\s]""").find(msg)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }


    /**
     * errorCode is 0 on success or when no code could be parsed. It is -1 for a timeout, -2 for a
     * blank token, and otherwise the SDK's code.
     */
    internal data class ImLoginAttempt(
        val success: Boolean,
        val errorCode: Int = 0
    )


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

    /**
     * Error.needRelogin is set to true only by switchAccount, when the stored business token is
     * rejected; every other Error keeps false.
     */
    sealed class LoginResult {
        /** 通用错误（可能需要重新登录） */
        data class Error(val message: String, val needRelogin: Boolean = false) : LoginResult()

        /** 登录成功 */
        data class Success(
            val appealApproved: AppealApprovedInfo? = null,
            val profileCompleted: Boolean = true,
            val setupRequired: Boolean = false
        ) : LoginResult()

        /** 账号被封禁 */
        data object Banned : LoginResult()

        /** 需要二次确认绑定手机号 */
        data class NeedConfirmBind(val phone: String) : LoginResult()

        /** 尚未绑定手机号，需要先绑定 */
        data class NeedBindPhone(
            val tempToken: String,
            val accountId: String,
            val loginType: AccountManager.LoginType,
            val setupRequired: Boolean = false
        ) : LoginResult()

        /** 设备未验证，需要进行设备验证 */
        data class NeedDeviceAuth(
            val deviceAuthTicket: String,
            val phone: String,
            val loginType: AccountManager.LoginType
        ) : LoginResult()
    }

    /** 注册结果 */
    sealed class RegisterResult {
        data object Success : RegisterResult()
        data class Error(val message: String) : RegisterResult()
    }

    /** 验证码发送结果 */
    sealed class SendCodeResult {
        /**
         * verifyCode defaults to empty when no code is passed in.
         */
        data class Success(
            val verifyCode: String = ""
        ) : SendCodeResult()

        data class Error(val message: String) : SendCodeResult()
    }

    /** 服务端用户 ID 探测结果 */
    private enum class ServerUserIdProbe {
        /**
         * Available means the id is cached. AuthInvalid means not logged in or 401/423. Everything
         * else is NetworkUnavailable.
         */
        Available,
        AuthInvalid,
        NetworkUnavailable
    }

}
