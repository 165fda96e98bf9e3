/*
 * Polls the merchant notice API for the unread count on a main-dispatcher scope and publishes the
 * count and the newest unread time as StateFlows. start launches a loop of refresh then a
 * 30-second delay, and does nothing if a loop is already active. stop cancels that loop, and reset
 * also zeroes both flows. markRead fires markReadAwait without waiting; a successful mark clears
 * only the badge count.
 */
package com.telravo.app.features.merchant

import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.shop.shopRfc3339Millis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 商家通知未读数轮询。
 *
 * 有商家通知权限时由 [MerchantIdentityManager] start / stop；
 * badgeCount 为未读条数，latestTime 为最新一条未读的时间（毫秒，无则 0）。
 */
object MerchantNoticeManager {

    private const val TAG = "MerchantNotice"
    private const val POLL_INTERVAL_MS = 30_000L

    /**
     * SupervisorJob keeps the scope usable after one launched coroutine fails, so later start or
     * markRead calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null

    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    private val _latestTime = MutableStateFlow(0L)
    val latestTime: StateFlow<Long> = _latestTime.asStateFlow()

    fun isRunning(): Boolean = pollJob?.isActive == true

    fun start() {
        if (isRunning()) return
        // The first refresh runs right away; later ones follow each 30-second delay until stop
        // cancels the job.
        pollJob = scope.launch {
            while (isActive) {
                refresh()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    /** 退出登录 / 身份清空：停轮询并清零 */
    fun reset() {
        stop()
        _badgeCount.value = 0
        _latestTime.value = 0L
    }

    /** 拉一次未读数（失败时保留旧值） */
    suspend fun refresh() {
        // One unread item per page is enough: total gives the badge count and the single item
        // gives the latest time. A null page returns early and keeps the previous values.
        val page = ShopMerchantApi.getNotices(isRead = 0, page = 1, pageSize = 1) ?: return
        _badgeCount.value = page.total.toInt()
        _latestTime.value = page.list.firstOrNull()?.let { shopRfc3339Millis(it.createTime) } ?: 0L
        log("未读 ${page.total}")
    }

    /** 进入通知入口时标记已读（不等待结果） */
    fun markRead() {
        scope.launch { markReadAwait() }
    }

    /** 标记全部已读，成功后清零角标 */
    suspend fun markReadAwait() {
        // latestTime is left as it was; only the badge count is cleared, and only when the call
        // reports success.
        if (ShopMerchantApi.markNoticesRead()) _badgeCount.value = 0
    }

    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }
}
