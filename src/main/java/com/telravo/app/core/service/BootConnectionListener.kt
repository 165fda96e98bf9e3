/*
 * Turns the SDK's connection callbacks into OpenIMService state changes and AppEventBus posts.
 * Each callback first drops itself when OpenIMService._booted is false. It then updates the shared
 * _state, _hasSyncFinished, _lastConnectedMark and connectionWatchdogJob fields and posts one
 * event. onConnecting starts a 5-second watchdog job, which the success, failure, kick and
 * token-expiry callbacks cancel. onConnectSuccess records the time mark that onKickedOffline uses
 * to drop a kick arriving within 3 seconds of a connect.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMConnectionListener
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * OpenIMConnectionListener 实现：连接状态变更上报 AppEventBus。
 * SDK 未 boot（_booted=false）时收到的 stale callback 直接忽略。
 */
internal class BootConnectionListener : OpenIMConnectionListener {

    // ── 连接成功 ──
    override fun onConnectSuccess() {
        // Returning here leaves _state, the watchdog job and the event bus untouched for any
        // callback that arrives before boot.
        if (!OpenIMService._booted) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onConnectSuccess 忽略：SDK 未 boot（stale callback）")
            return
        }
        // Without this the watchdog started in onConnecting would still wake 5s later, so it is
        // cancelled now that the connect has resolved.
        OpenIMService.connectionWatchdogJob?.cancel()
        OpenIMService._state = OpenIMService.State.CONNECTED
        // A monotonic mark, so wall-clock changes do not shift the 3-second kick window measured
        // in onKickedOffline.
        OpenIMService._lastConnectedMark = TimeSource.Monotonic.markNow()
        // 连接成功 ≠ 同步已完成：hasSyncFinished 重置为 false，等待 onSyncServerFinish。
        OpenIMService._hasSyncFinished = false
        if (AppConfig.App.debug) println("🟢 [OpenIMService] 连接成功 loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.Connected)
    }

    // ── 连接失败 ──
    override fun onConnectFailed(code: Long, error: String) {
        if (!OpenIMService._booted) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onConnectFailed 忽略：SDK 未 boot（stale callback）")
            return
        }
        // State drops back to DISCONNECTED and no retry is started here; code and error are passed
        // through unchanged in ConnectFailed.
        OpenIMService.connectionWatchdogJob?.cancel()
        OpenIMService._state = OpenIMService.State.DISCONNECTED
        if (AppConfig.App.debug) println("🟡 [OpenIMService] 连接失败 code=$code error=$error loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.ConnectFailed(code, error))
    }

    // ── 正在连接 ──
    override fun onConnecting() {
        if (!OpenIMService._booted) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onConnecting 忽略：SDK 未 boot（stale callback）")
            return
        }
        OpenIMService._state = OpenIMService.State.CONNECTING
        if (AppConfig.App.debug) println("🟢 [OpenIMService] 连接中 loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.Connecting)

        // 连接看门狗：5s 后若仍在 CONNECTING 则打印日志，重连交给原生 SDK。
        OpenIMService.connectionWatchdogJob?.cancel()
        // The job runs in OpenIMService.scope and only logs, changing no state. Cancelling the
        // earlier job first means a repeated onConnecting restarts the 5s countdown instead of
        // stacking jobs.
        OpenIMService.connectionWatchdogJob = OpenIMService.scope.launch {
            delay(5_000)
            // State is rechecked after the delay, so nothing is logged if another callback has
            // already moved it away from CONNECTING.
            if (OpenIMService._state == OpenIMService.State.CONNECTING) {
                if (AppConfig.App.debug) println(
                    "🟡 [OpenIMService] 连接看门狗 5s 未连上 state=${OpenIMService._state} loginStatus=${OpenIMService.loginStatus()}，原生 SDK 仍在重连")
            }
        }
    }

    // ── 被踢下线 ──
    override fun onKickedOffline() {
        if (!OpenIMService._booted) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onKickedOffline 忽略：SDK 未 boot（stale callback）")
            return
        }
        OpenIMService.connectionWatchdogJob?.cancel()

        // 守卫条件：当前状态 == CONNECTED 且距 _lastConnectedMark ≤ 3s 之内，才视为 stale 忽略。
        val currentState = OpenIMService._state
        // With no mark yet, elapsed becomes Long.MAX_VALUE, which lies outside 0..3000, so the
        // kick is handled.
        val elapsedMs = OpenIMService._lastConnectedMark?.elapsedNow()?.inWholeMilliseconds ?: Long.MAX_VALUE
        // Example: connected 1200ms ago and still CONNECTED, the kick is dropped. At 3001ms, or
        // with state CONNECTING or DISCONNECTED, it proceeds.
        if (currentState == OpenIMService.State.CONNECTED && elapsedMs in 0..3000) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onKickedOffline 距上次连接仅 ${elapsedMs}ms 且 state=CONNECTED，视为 stale 忽略")
            return
        }

        // A kick gets the same state and sync reset as onUserTokenExpired and posts the same
        // TokenExpired event, so subscribers cannot tell the two apart.
        OpenIMService._state = OpenIMService.State.TOKEN_EXPIRED
        OpenIMService._hasSyncFinished = false
        if (AppConfig.App.debug) println("🟢 [OpenIMService] onKickedOffline 投递 TokenExpired（尝试 IM Token 刷新重连）state=${OpenIMService._state} elapsed=${elapsedMs}ms")
        AppEventBus.post(AppEvent.TokenExpired)
    }

    // ── Token 过期 ──
    override fun onUserTokenExpired() {
        if (!OpenIMService._booted) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] onUserTokenExpired 忽略：SDK 未 boot（stale callback）")
            return
        }
        // Unlike onKickedOffline, no time window applies here: once booted, every token expiry is
        // posted.
        OpenIMService.connectionWatchdogJob?.cancel()
        OpenIMService._state = OpenIMService.State.TOKEN_EXPIRED
        OpenIMService._hasSyncFinished = false
        AppEventBus.post(AppEvent.TokenExpired)
    }
}
