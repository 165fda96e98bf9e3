package com.telravo.app.features.shopnotice

import com.telravo.app.api.ShopApi
import com.telravo.app.features.notification.InteractionFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商城订单通知：登录后由 App 启动轮询未读通知（/shop/notices?is_read=0），
 * 提供会话列表角标、最新时间与按 refType 分组的未读数（商城首页订单入口用）。
 */
object ShopNoticeManager {

    private const val POLL_MS = 60_000L
    private const val PAGE_SIZE = 50

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null

    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    /** 最新未读通知的时间（毫秒）；已读后保留上次的值 */
    private val _latestTime = MutableStateFlow(0L)
    val latestTime: StateFlow<Long> = _latestTime.asStateFlow()

    /** refType -> 未读数 */
    private val _unreadGroups = MutableStateFlow<Map<String, Long>>(emptyMap())
    val unreadGroups: StateFlow<Map<String, Long>> = _unreadGroups.asStateFlow()

    /** 重复调用只保留一个轮询 */
    fun start() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                refresh()
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        _badgeCount.value = 0
        _latestTime.value = 0L
        _unreadGroups.value = emptyMap()
    }

    suspend fun refresh() {
        val page = ShopApi.getNotices(isRead = 0, page = 1, pageSize = PAGE_SIZE) ?: return
        _badgeCount.value = page.total.toInt()
        _unreadGroups.value = page.list.groupingBy { it.refType }.eachCount().mapValues { it.value.toLong() }
        page.list.firstOrNull()?.let { _latestTime.value = InteractionFeed.parseTimeString(it.createTime) }
    }

    /** 进入通知列表：本地立即清零，后台上报全部已读 */
    fun markRead() {
        clearLocal()
        scope.launch { ShopApi.markNoticesRead() }
    }

    /** 列表页首屏前等待服务端标记已读 */
    suspend fun markReadAwait() {
        if (ShopApi.markNoticesRead()) clearLocal()
    }

    private fun clearLocal() {
        _badgeCount.value = 0
        _unreadGroups.value = emptyMap()
    }
}
