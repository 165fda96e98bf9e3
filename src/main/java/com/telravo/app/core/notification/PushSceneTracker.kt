/*
 * Tells the server which page key the user is on. One long-lived worker coroutine carries out
 * every send, one at a time. Callers only write shared volatile state and post a signal on a
 * conflated channel. The worker compares the target and heartbeat sequence counters with the
 * values it last sent, and it sends only when one of them has moved. claim starts a 30-second
 * ticker, and release or going to the background publishes an empty page and stops that ticker.
 */
package com.telravo.app.core.notification

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.telravo.app.AppPlatform
import com.telravo.app.getPlatform
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 用户当前页面上报。
 *
 * 调用方通过 [claim]/[release] 控制「当前页 key」(activeKey)；这个 key 可以对应一个 Tab、
 * 一个弹窗、一个 Sheet 或一个浮层 —— 谁想让服务端知道用户现在在哪就 claim 谁。
 * 活动期间每 [TICK_INTERVAL_MS] 心跳一次并重新上报当前页；释放或进入后台时上报空页。
 *
 * 上报由两条路径共同触发（Channel 唤醒，无轮询）：
 * ① [claim]/[release]/[setForeground] 发布目标 [targetPage]；
 * ② 心跳到点 [beatSeq]++。
 * worker 见目标或心跳推进就发 `/app/user/current-page`，其余情况挂起等待唤醒。
 *
 * [claim]/[release]/[setForeground] 仅写共享态 + `Channel.trySend`，不阻塞。
 * 仅 Android 真正发 HTTP。
 */
object PushSceneTracker {

    private const val TAG = "PushScene"
    private const val TICK_INTERVAL_MS = 30_000L

    /** 当前页 key；为 null 表示无活动页面。 */
    @Volatile
    internal var activeKey: String? = null

    /** 心跳到点递增（每 [TICK_INTERVAL_MS] 一次），驱动 worker 重新上报当前页。 */
    @Volatile
    internal var beatSeq = 0L

    /** 当前应上报的页；null 表示空页。 */
    @Volatile
    private var targetPage: String? = null

    /** 每次发布目标时递增。 */
    @Volatile
    private var targetSeq = 0L

    /** 是否处于前台（后台不心跳上报）。 */
    val foreground: MutableState<Boolean> = mutableStateOf(true)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickerJob: Job? = null

    /** 唤醒信号：目标变化 / 心跳到点都发一次；CONFLATED，多次唤醒合并为一次。 */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /** worker：目标或心跳有变化才发 HTTP，否则挂起等待唤醒。 */
    init {
        scope.launch {
            // These start at 0 to match the initial counters, so nothing is sent until a publish
            // or a beat moves one of them.
            var lastSentTarget = 0L
            var lastSentBeat = 0L
            wake.receive()
            while (true) {
                // The counters are snapshotted before sending. Example: the snapshot is t=3, and a
                // publish during sendPage raises targetSeq to 4. The next pass sees 4≠3 and sends
                // again, even if the conflated wake signal was already consumed.
                val t = targetSeq
                val b = beatSeq
                if (t == lastSentTarget && b == lastSentBeat) {
                    wake.receive()
                } else {
                    // targetPage is read at send time, so a heartbeat resends whatever the current
                    // target is, and the page sent may be newer than the snapshot.
                    sendPage(targetPage)
                    lastSentTarget = t
                    lastSentBeat = b
                }
            }
        }
    }

    /** 把目标发布给 worker 并唤醒它去发送。 */
    private fun publish(page: String?) {
        targetPage = page
        // Bumping the counter makes the worker send even when the page equals the last one sent.
        // For example, release followed by claim of the same key reports again.
        targetSeq += 1
        wake.trySend(Unit)
    }

    /** 某个页面活动（如路由进入）：认领标签，上报并开始心跳。重复认领同一 key 不重复上报、不重启时钟。 */
    fun claim(key: String) {
        if (activeKey == key) return
        activeKey = key
        publish(key)
        restartTicker()
    }

    /** 释放标签（页面退出）：清空并立即上报 null、停止心跳。仅当该 key 仍是当前标签时才清空（防误释放）。 */
    fun release(key: String) {
        // Releasing a key that a later claim has replaced does nothing. Example: claim("A"),
        // claim("B"), release("A") leaves B active with its ticker still running.
        if (activeKey == key) {
            activeKey = null
            publish(null)
            stopTicker()
        }
    }

    /** 设置前后台状态；进入后台时清空当前页、上报 null 并停止心跳。回到前台不立即上报。 */
    fun setForeground(fg: Boolean) {
        foreground.value = fg
        // activeKey is cleared here, so after returning to the foreground a claim of the same key
        // is not deduplicated and reports again.
        if (!fg) {
            activeKey = null
            publish(null)
            stopTicker()
        }
    }

    /** 启动/重启心跳时钟：每 [TICK_INTERVAL_MS] 心跳一次；key 为 null 则不启，在后台时不递增心跳。 */
    private fun restartTicker() {
        // Cancelling the old ticker restarts the 30-second clock on every new claim.
        tickerJob?.cancel()
        if (activeKey == null) return
        tickerJob = scope.launch {
            while (isActive) {
                delay(TICK_INTERVAL_MS)
                // While the app is in the background or no key is held, beats are skipped, but the
                // loop keeps running until it is cancelled.
                if (activeKey != null && foreground.value) {
                    beatSeq += 1
                    wake.trySend(Unit)
                }
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    /** 上报当前页（page=null 即空页）。仅 Android 发请求。 */
    private suspend fun sendPage(page: String?) {
        // On other platforms this returns early, yet the worker still records the counters as
        // sent.
        if (getPlatform().platform != AppPlatform.ANDROID) return
        try {
            val resp = ToolsRequest.put(
                "/app/user/current-page",
                mapOf("page" to (page ?: "")),
                false,
                null,
                true
            )
            // Both code 200 and code 0 count as success. A failed send is only logged, and the
            // page goes out again only on the next publish or beat.
            if (resp.code != 200 && resp.code != 0) {
                AppLogger.w(TAG, "页态上报未成功 page=${page ?: ""} code=${resp.code} msg=${resp.msg}")
            } else {
                AppLogger.d(TAG, "页态上报成功 page=${page ?: ""}")
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "页态上报异常 page=${page ?: ""} err=${e.message}")
        }
    }
}
