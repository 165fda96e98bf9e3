/*
 * Fills PageDataCache in the background with the interaction feed and the first follow and
 * follower pages once an account id is available. start() checks a flag and the current server
 * user id, then launches one coroutine on its own supervisor scope that runs the two warm-up steps
 * in order. Errors are caught and, when debug is on, logged.
 */
package com.telravo.app.features.prefetch

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.follow.toUI
import com.telravo.app.features.notification.InteractionFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * # 页面后台预热
 *
 * ## 它做什么
 * - **fire-and-forget** 异步把「互动通知」和「关注/粉丝」首页两份数据拉下来，写入 [PageDataCache]。
 *
 * ## 设计要点
 * - **失败静默**：任何请求挂了只打一行日志。
 * - **不阻塞调用方**：start() 内部 launch 到独立 SupervisorJob，调用方立即返回。
 */
object PagePrefetchBootstrap {

    private const val TAG = "PagePrefetch"

    /** 只启动一次：账号就绪并开始预热后置为 true */
    @Volatile
    private var started = false

    /** 独立 scope：不被调用方生命周期绑定 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 启动预热。
     *
     * 已经启动过则直接忽略（由 [started] 控）。
     */
    fun start() {
        if (started) {
            return
        }
        // 拿不到当前用户 id 说明账号还没就绪，这种情况下不预热
        if (runCatching { AccountManager.currentServerUserId }.getOrDefault("").isEmpty()) {
            if (AppConfig.App.debug) println("🟢 [$TAG] 账号未就绪，跳过预热")
            return
        }
        // The flag is set only after the account check passes, so calls made before login keep
        // returning early and can try again later. Because it is set before the fetches run, a
        // failed warm-up is never retried.
        started = true
        if (AppConfig.App.debug) println("🟢 [$TAG] 开始预热：互动通知 + 关注/粉丝首页")
        scope.launch {
            // 先互动通知，再关注/粉丝
            warmInteractionNotifications()
            warmFollowLists()
        }
    }

    private suspend fun warmInteractionNotifications() {
        // On failure the cache is left as it was rather than cleared.
        runCatching {
            InteractionFeed.fetch()
        }.onSuccess { feed ->
            PageDataCache.putInteraction(PageDataCache.InteractionSnapshot(
                feed.received,
                feed.sent,
                feed.total,
            ))
            if (AppConfig.App.debug) println("🟢 [$TAG] 预热互动通知完成：收到 ${feed.received.size} 条 / 发出 ${feed.sent.size} 条")
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] 预热互动通知失败：${e.message}")
        }
    }

    private suspend fun warmFollowLists() {
        // 关注和粉丝两路独立拉，失败一路不影响另一路
        val following = runCatching {
            FriendApi.followListPage(1, 15).list
                .map { it.toUI(0) }
        }.getOrNull()
        val followers = runCatching {
            FriendApi.followerListPage(1, 15).list
                .map { it.toUI(1) }
        }.getOrNull()
        // A snapshot is written if at least one list came back. For example, 15 follows and a
        // failed follower call store 15 follows and an empty follower list, and the log shows -1
        // for followers.
        if (following == null && followers == null) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 预热关注/粉丝失败：两路都没回来")
            return
        }
        PageDataCache.putFollow(PageDataCache.FollowSnapshot(
            following.orEmpty(),
            followers.orEmpty(),
        ))
        if (AppConfig.App.debug) println("🟢 [$TAG] 预热关注/粉丝完成：关注 ${following?.size ?: -1} 人 / 粉丝 ${followers?.size ?: -1} 人（-1=这一路失败）")
    }
}
