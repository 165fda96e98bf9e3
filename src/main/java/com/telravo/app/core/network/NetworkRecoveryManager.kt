/*
 * Keeps the IM connection alive after network drops, app foregrounding and silent disconnects by
 * sending every trigger through requestRecovery, which launches at most one recover coroutine at a
 * time. Three long-lived coroutines feed it: a collector that reacts only to offline-to-online
 * transitions, a foreground listener that asks the server whether a locally connected session is
 * real, and a 30-second health loop that either recovers or probes. recover tries autoLogin, then
 * handleImTokenExpired, and forces a logout when credentials are rejected. All coroutines share
 * one main-dispatcher scope and the mutable timestamps and attempt counter below, so automatic
 * recovery starts only once start has been called.
 */
package com.telravo.app.core.network

import com.telravo.app.api.AuthApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * 网络恢复协调器：观察网络与前台事件，按需协调 IM 重登。
 *
 *   1. 自动重登委托 [AuthService.autoLogin]；失败时交给 [AuthService.handleImTokenExpired]。
 *   2. 有限重试 + 退避：因网络失败返回 NetworkUnavailable 时按 [RETRY_DELAYS_MS] 重试，
 *      耗尽后保持 IM 离线、等待下一次恢复触发。
 *   3. 幂等 + 互斥：recoveryJob.isActive 时忽略重复请求。
 *   4. 周期健康检查：每 [HEALTH_TICK_MS] 检查本地连接状态；已登录但 IM 未连接时主动恢复，
 *      在线时按 [CONNECTION_PROBE_INTERVAL_MS] 向服务端确认连接。
 *   5. 重登前通过 [OpenIMService.awaitBoot] 等待 IMSDK 初始化完成。
 */
object NetworkRecoveryManager {

    /**
     * SupervisorJob keeps a failure in one child, such as the health loop, from cancelling the
     * network collector or a running recovery.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var collectJob: Job? = null
    private var healthTickJob: Job? = null
    private var recoveryJob: Job? = null

    /** 单次恢复的有限重试间隔：首次立即，之后按秒级退避，耗尽即止，等待下次网络/前台恢复事件。 */
    private val RETRY_DELAYS_MS = longArrayOf(0, 3_000L, 8_000L)


    /** 周期健康检查间隔。 */
    private const val HEALTH_TICK_MS = 30_000L

    /** 防抖：相邻两次恢复触发的最小间隔，避免网络抖动导致的频繁恢复。 */
    private const val MIN_RECOVERY_INTERVAL_MS = 5_000L

    /** 单次会话内最多主动重登次数；超限则不再退避重试，等待下一次网络恢复重置计数。 */
    private const val MAX_ATTEMPTS_PER_SESSION = 3

    /** 在线时两次服务端连接探针之间的最短间隔。 */
    private const val CONNECTION_PROBE_INTERVAL_MS = 60_000L

    /**
     * 服务端探针首次判定"无本端活跃连接"后，等待此时长再复核一次；
     * 两轮皆"无"才判定连接失效。
     */
    private const val PROBE_CONFIRM_DELAY_MS = 5_000L

    /**
     * Time of the last server probe. Resetting it to 0 makes the next healthy tick probe at once,
     * because now minus 0 is always at least 60 000 ms.
     */
    internal var lastProbeAt: Long = 0L

    /**
     * Set only when a recovery job is actually launched, so calls that were rejected earlier do
     * not extend the cooldown.
     */
    private var lastRecoveryAt: Long = 0L

    /** 会话级主动恢复计数（每次主动重登递增，网络不可用或网络恢复时归零）。 */
    internal var attemptsInSession: Int = 0

    fun start() {
        // The foreground listener and the health loop are started below without their own job
        // check here. This early return is what stops a second start call from duplicating them.
        if (collectJob?.isActive == true) return

        collectJob = scope.launch {
            if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 网络恢复监听已启动")
            // Starts as null so that the first emission never counts as a recovery. Only a real
            // false-to-true transition triggers one.
            var lastAvailable: Boolean? = null
            NetworkMonitor.isAvailable().collect { available ->
                val hadPrevious = lastAvailable
                lastAvailable = available
                when (available) {
                    false -> {
                        attemptsInSession = 0
                        if (AppConfig.App.debug) {
                            println("🟡 [NetworkRecovery] 网络不可用：保持登录态，等待网络恢复")
                        }
                    }
                    // An initial true, or true after true, is ignored. Only an observed
                    // offline-to-online change forces a recovery past the debounce.
                    true -> if (hadPrevious == false) {
                        attemptsInSession = 0 // 离线→恢复，新一轮网络恢复周期重置会话计数
                        requestRecovery("网络恢复", true)
                    }
                    null -> Unit
                }
            }
        }

        // 回到前台时：若本地显示 IM 已连接，向服务端确认连接确实存活。
        scope.launch {
            AppEventBus.events
                .filterIsInstance<AppEvent.AppForeground>()
                .collect {
                    if (!AccountManager.isLoggedIn() || AuthService.isLoggingOut()) return@collect
                    if (!isImConnected()) return@collect // 未连接的情况由健康检查负责恢复
                    // The availability value is nullable. Only an explicit false skips the probe,
                    // so an unknown state is treated as online. The same rule applies everywhere
                    // below.
                    if (NetworkMonitor.isAvailable().value == false) return@collect
                    lastProbeAt = currentTimeMillis()
                    verifyConnectionWithServer()
                }
        }

        // Runs after both collectors are launched. It has its own isActive guard, so it is safe
        // even if start is reached again.
        startHealthTick()

    }

    /**
     * 周期健康检查：已登录但 IM 未连接时主动发起恢复；
     * 在线时按 [CONNECTION_PROBE_INTERVAL_MS] 低频向服务端确认连接。
     */
    private fun startHealthTick() {
        if (healthTickJob?.isActive == true) return
        healthTickJob = scope.launch {
            // 先等待一个间隔再开始检查
            delay(HEALTH_TICK_MS)
            while (true) {
                // The branches are checked in order. Logged-out, logging-out and offline states
                // are handled before the connection test, so recovery is only requested while
                // logged in and online.
                when {
                    // 已登出：清探针频控，重新登录后下一次检查立即可探针
                    !AccountManager.isLoggedIn() -> lastProbeAt = 0L
                    AuthService.isLoggingOut() -> Unit
                    // 离线：复位探针频控
                    NetworkMonitor.isAvailable().value == false -> lastProbeAt = 0L
                    // 已登录但 IM 未连接 → 主动恢复（受防抖约束）
                    !isImConnected() -> {
                        lastProbeAt = 0L
                        if (AppConfig.App.debug) {
                            val state = OpenIMService.state
                            val loginStatus = OpenIMService.loginStatus()
                            println(
                                "🟡 [NetworkRecovery] 健康检查：已登录但 IM 未连接 " +
                                        "state=$state loginStatus=$loginStatus，主动发起恢复"
                            )
                        }
                        // Not forced. A 30 s tick is always longer than the 5 s debounce, but a
                        // recovery triggered by another path within the last 5 s suppresses this
                        // one.
                        requestRecovery("健康检查")
                    }
                    // 在线：按间隔低频探针
                    else -> {
                        val now = currentTimeMillis()
                        if (now - lastProbeAt >= CONNECTION_PROBE_INTERVAL_MS) {
                            lastProbeAt = now
                            verifyConnectionWithServer()
                        }
                    }
                }
                delay(HEALTH_TICK_MS)
            }
        }
    }

    /**
     * 通过网关 [AuthApi.checkImConnection] 确认本端连接是否仍然活跃。
     *
     * 首次查得"无本端活跃连接"后，等待 [PROBE_CONFIRM_DELAY_MS] 再复核一次；
     * 两轮皆"无"才将连接标记失效并强制发起恢复。任一轮"有"或查询失败均视为仍连接。
     */
    internal suspend fun verifyConnectionWithServer() {
        // A null result counts as connected, just like true. Only an explicit false from the
        // gateway starts the two-round check.
        if (AuthApi.checkImConnection() != false) return
        if (AppConfig.App.debug) {
            println("🟡 [NetworkRecovery] 服务端探针：网关没有本端活跃连接（疑似假在线），${PROBE_CONFIRM_DELAY_MS}ms 后复核")
        }
        delay(PROBE_CONFIRM_DELAY_MS)

        // 复核前重新检查状态，等待期间可能已发生变化
        if (!AccountManager.isLoggedIn() || AuthService.isLoggingOut()) return
        // If the local state dropped to disconnected during the wait, the health loop takes over.
        // No second probe is sent.
        if (!isImConnected()) return
        if (NetworkMonitor.isAvailable().value == false) return

        if (AuthApi.checkImConnection() != false) {
            if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 服务端探针复核：连接正常，忽略首次误报")
            return
        }
        OpenIMService.markConnectionStale("网关查无本端活跃连接")
        lastProbeAt = 0L
        // Forced so that a recovery started within the last 5 s cannot block this confirmed
        // failure. requestRecovery still returns early if isImConnected() stays true.
        requestRecovery("连接探针确认失效", true)
    }

    /**
     * 请求恢复 IM 连接（按需、带防抖）。
     *
     * 内部统一防抖（[MIN_RECOVERY_INTERVAL_MS]）+ 互斥（recoveryJob.isActive），恢复期内重复调用被忽略。
     *
     * @param force 为 true 时跳过防抖冷却。
     */
    fun requestRecovery(reason: String, force: Boolean = false) {
        if (!AccountManager.isLoggedIn() || AuthService.isLoggingOut()) return
        val networkAvailable = NetworkMonitor.isAvailable().value
        if (networkAvailable == false) return
        if (isImConnected()) return
        // This check comes before the debounce timestamp is written. A call that arrives while a
        // recovery is running therefore leaves lastRecoveryAt unchanged.
        if (recoveryJob?.isActive == true) return

        val now = currentTimeMillis()
        if (!force && now - lastRecoveryAt < MIN_RECOVERY_INTERVAL_MS) return
        lastRecoveryAt = now

        recoveryJob = scope.launch { recover(reason) }
    }


    /**
     * 执行恢复：有限重试 + 退避。
     *
     * - 自动重登：委托 [AuthService.autoLogin]，成功即结束。
     * - 否则交给 [AuthService.handleImTokenExpired]：成功结束；网络问题退避重试；
     *   凭据失效则强制登出并通知。
     */
    internal suspend fun recover(reason: String) {
        if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 开始恢复 reason=$reason")

        // The three delays allow at most three attempts per call. Each attempt after the first
        // waits 3 s and then 8 s.
        for ((index, delayMs) in RETRY_DELAYS_MS.withIndex()) {
            if (index > 0) {
                // The limit is only checked before a retry, so the first attempt always runs. For
                // example, after a network restore resets the count to 0, three NetworkUnavailable
                // results raise it to 3. A later health-check recovery then makes attempt 4 and
                // returns at index 1.
                if (attemptsInSession >= MAX_ATTEMPTS_PER_SESSION) return
                delay(delayMs)
            }

            // 守卫（每次循环再检，防 delay 期间状态变化）
            if (!AccountManager.isLoggedIn()) {
                if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复中止：已不在登录态")
                return
            }
            if (AuthService.isLoggingOut()) {
                if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复中止：登出正在执行")
                return
            }
            if (NetworkMonitor.isAvailable().value == false) {
                if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复中止：网络又不可用")
                return
            }
            if (isImConnected()) {
                if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复完成：IM 已连接")
                return
            }

            // The count goes up before the SDK wait and login calls. An attempt that hangs or
            // throws still counts toward the session limit.
            attemptsInSession++

            // 等待 IMSDK 初始化完成
            OpenIMService.awaitBoot()

            // 自动重登
            if (AuthService.autoLogin() is AuthService.LoginResult.Success) {
                if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复成功（autoLogin）attempt=$attemptsInSession")
                return
            }

            // 自动重登未成功 → 处理 IM Token 失效
            when (AuthService.handleImTokenExpired()) {
                AuthService.ImTokenRefreshResult.Success -> {
                    if (AppConfig.App.debug) println("🟢 [NetworkRecovery] 恢复成功（刷新 IM Token）attempt=$attemptsInSession")
                    return
                }
                AuthService.ImTokenRefreshResult.NetworkUnavailable -> {
                    // 瞬态网络问题：进入下一轮退避重试
                    if (AppConfig.App.debug) println("🟡 [NetworkRecovery] 本次恢复未成功（网络问题），准备退避重试 attempt=$attemptsInSession")
                }
                AuthService.ImTokenRefreshResult.AuthInvalid -> {
                    // 凭据确认失效 → 强制登出并通知
                    forceLogoutAndNotify()
                    return
                }
            }
        }

        // This is reached only when every scheduled attempt ended with NetworkUnavailable.
        if (AppConfig.App.debug) {
            println("🟡 [NetworkRecovery] 本轮恢复结束（尝试 ${attemptsInSession} 次），等待下一次网络恢复/前台事件")
        }
    }

    /** 业务 token 已确认失效 → 强制登出，并发出被踢下线事件。 */
    private suspend fun forceLogoutAndNotify() {
        if (AppConfig.App.debug) {
            println("🟡 [NetworkRecovery] 业务 token 已确认失效，执行强制登出")
        }
        // The logout is handled before the KickedOffline event is posted, so listeners see the
        // logged-out state.
        AuthService.handleForcedLogout()
        AppEventBus.post(AppEvent.KickedOffline)
    }

    /** 本地判断 IM 是否已连接：状态为 CONNECTED 且 SDK 登录状态为 3。 */
    internal fun isImConnected(): Boolean {
        // Both the service state and the SDK login status must agree. If either one disagrees, the
        // connection is treated as disconnected and a recovery can be started.
        return OpenIMService.state == OpenIMService.State.CONNECTED &&
                OpenIMService.loginStatus() == 3
    }
}
