/*
 * Maps follow API items to display rows and holds paged state for two tabs: following (0) and
 * followers (1). On creation, the model first fills both lists from the PageDataCache snapshot so
 * the first frame has data, then requests page 1 of each list from FriendApi. Page 1 replaces a
 * list and is written back to the cache, while later pages are appended. loadedTabs gates the
 * skeleton once page 1 finishes, and loadingMoreTabs drives the bottom spinner for page 2 onward.
 * Follow and unfollow call the API and then rewrite the matching entries in both lists. Unfollow
 * runs only after showUnfollowDialog has stored the pending user.
 */
package com.telravo.app.features.follow

import com.telravo.app.api.model.FollowItem
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.prefetch.PageDataCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A blank nickname is replaced by a label built from userNo, and the time goes through
 * formatFollowTime.
 */
fun FollowItem.toUI(tab: Int): FollowItemUI {
    return FollowItemUI(
        userId = userId,
        nickname = nickname.ifBlank { "用户${userNo}" },
        portrait = portrait,
        userNo = userNo,
        gender = gender,
        intro = intro,
        isMutual = isMutual,
        formattedTime = formatFollowTime(createTime),
        tab = tab,
        isVip = isVip,
        vipLevel = vipLevel,
        isPrettyNumber = isPrettyNumber,
    )
}

/**
 * Expects a date part of year-month-day, a space, then a time part. It returns "month-day HH:mm"
 * when the month, day and time are all present, and "month-day" when there is no time. It returns
 * the year alone if the month or day is missing, the raw string if the year is empty, and an empty
 * string for blank input.
 */
private fun formatFollowTime(createTime: String): String {
    if (createTime.isBlank()) return ""
    return try {
        // Split into date and time parts separated by a space
        val parts = createTime.split(" ")
        val dateStr = if (parts.size > 0) parts[0] else ""
        val timeStr = if (parts.size > 1) parts[1] else ""

        val dateParts = dateStr.split("-")
        val (year, month, day) = Triple(
            if (dateParts.size > 0) dateParts[0] else "",
            if (dateParts.size > 1) dateParts[1] else "",
            if (dateParts.size > 2) dateParts[2] else "",
        )

        // Keeps the hours and minutes, so "14:30:12" becomes "14:30"; a time shorter than five
        // characters is kept whole.
        val hm = timeStr.take(5) // hours and minutes

        val currentYear = year
        // The year is empty only when the text before the first space is empty, for example input
        // that starts with a space, and then the input is returned unchanged.
        if (currentYear.isEmpty()) return createTime

        // Format as month-day with optional time
        if (month.isNotEmpty() && day.isNotEmpty()) {
            if (hm.isNotEmpty()) "$month-$day $hm" else "$month-$day"
        } else {
            currentYear
        }
    } catch (e: Exception) {
        createTime.take(10) // fallback to date
    }
}

/**
 * 互动列表 ScreenModel
 */
class FollowerListScreenModel : ScreenModel {

    // ─── 关注列表状态 ──────────────────────────────────────────────

    private val _following = MutableStateFlow<List<FollowItemUI>>(emptyList())
    val following: StateFlow<List<FollowItemUI>> = _following.asStateFlow()
    /**
     * followingPage is the last page loaded successfully, and followingHasMore is recomputed from
     * the server total after each load. followingLoading stops loadMore from starting a second
     * request for the same tab.
     */
    private var followingPage = 1
    private var followingHasMore = true
    private var followingLoading = false

    // ─── 粉丝列表状态 ──────────────────────────────────────────────

    private val _followers = MutableStateFlow<List<FollowItemUI>>(emptyList())
    val followers: StateFlow<List<FollowItemUI>> = _followers.asStateFlow()
    /**
     * These are the same three pieces of paging state, kept for the followers tab.
     */
    private var followerPage = 1
    private var followerHasMore = true
    private var followerLoading = false

    // ─── Tab 状态 ──────────────────────────────────────────────

    private val _selectedTab = MutableStateFlow(0)
    /**
     * Only 0 means following; refresh and loadMore treat any other value as the followers tab.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    // ─── 首屏加载状态（0=关注首屏, 1=粉丝首屏；用于骨架屏判定哪个 Tab 还没首屏数据）
    // 与 loadingMoreTabs 解耦：后者只用于底部"加载更多"loading 指示器，避免把骨架屏逻辑污染掉
    private val _loadedTabs = MutableStateFlow<Set<Int>>(emptySet())
    val loadedTabs: StateFlow<Set<Int>> = _loadedTabs.asStateFlow()

    // 0=关注, 1=粉丝（加载更多 loading 标记，用于底部 spinner）
    private val _loadingMoreTabs = MutableStateFlow<Set<Int>>(emptySet())
    val loadingMoreTabs: StateFlow<Set<Int>> = _loadingMoreTabs.asStateFlow()

    // ─── 取关确认弹窗状态 ───────────────────────────────────────────

    private val _pendingUnfollow = MutableStateFlow<FollowItemUI?>(null)
    val pendingUnfollow: StateFlow<FollowItemUI?> = _pendingUnfollow.asStateFlow()

    companion object {
        private const val TAG = "FollowerListModel"
        // PAGE_SIZE is both the request size and the divisor-free step used in the hasMore check.
        const val PAGE_SIZE = 15
    }

    init {
        // 1. 极速上屏：从 PageDataCache 同步取预热的关注/粉丝列表
        //    如果命中则直接覆盖空列表，避免先渲染 0 项再被异步数据闪一下
        //    必须在发起 API 之前就调用，让首帧已经有数据
        val snapshot = PageDataCache.peekFollow()
        // Only a non-empty cached list marks its tab as loaded, so an empty cached list keeps the
        // skeleton until the API answers.
        if (snapshot != null) {
            if (snapshot.following.isNotEmpty()) {
                _following.value = snapshot.following
                markLoaded(0)
            }
            if (snapshot.followers.isNotEmpty()) {
                _followers.value = snapshot.followers
                markLoaded(1)
            }
            if (AppConfig.App.debug) {
                println("🟢 [$TAG] 首帧用预热缓存垫底：关注 ${snapshot.following.size} 人 / 粉丝 ${snapshot.followers.size} 人")
            }
        }

        // 2. 初次进页必须拉一遍首页覆盖缓存
        // 缓存只是给首帧垫底的快照，最新关注/粉丝列表依然要走 API
        loadFollowing(1)
        // Both page-1 requests run in their own coroutines, and either may finish first.
        loadFollowers(1)
    }

    // ─── 公共方法 ──────────────────────────────────────────────

    /**
     * 切换 Tab
     */
    fun selectTab(tab: Int) {
        _selectedTab.value = tab
    }

    /**
     * 刷新当前 Tab 数据
     */
    fun refresh() {
        val tab = _selectedTab.value
        // A refresh resets paging but never clears loadedTabs, so on an already loaded tab it
        // reloads in place without showing the skeleton or the spinner.
        if (tab == 0) {
            followingPage = 1
            followingHasMore = true
            loadFollowing(1)
        } else {
            followerPage = 1
            followerHasMore = true
            loadFollowers(1)
        }
    }

    /**
     * 加载更多（自动加载下一页）
     */
    fun loadMore(tab: Int = _selectedTab.value) {
        if (tab == 0) {
            // The flag is set before the coroutine is launched, so a second call made before the
            // request ends is ignored; the flag is cleared in the load's finally block.
            if (followingHasMore && !followingLoading) {
                followingLoading = true
                // The next page number follows the last successful page: after page 2 has loaded,
                // this requests page 3.
                loadFollowing(followingPage + 1)
            }
        } else {
            if (followerHasMore && !followerLoading) {
                followerLoading = true
                loadFollowers(followerPage + 1)
            }
        }
    }

    /**
     * 关注用户
     */
    fun followUser(user: FollowItemUI) {
        screenModelScope.launch {
            try {
                FriendApi.follow(user.userId.toString())
                // 数据回写：找到该用户并更新状态（列表内所有出现该 userId 的地方全同步）
                updateUserInLists(user.userId) { it.copy(isMutual = true) }
                AppToast.show("已关注")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 关注失败: ${e.message}")
                AppToast.show("关注失败")
            }
        }
    }

    /**
     * 显示取关确认弹窗
     */
    fun showUnfollowDialog(user: FollowItemUI) {
        _pendingUnfollow.value = user
    }

    /**
     * 关闭取关确认弹窗
     */
    fun dismissUnfollowDialog() {
        _pendingUnfollow.value = null
    }

    /**
     * 确认取关（弹窗点确定）
     */
    fun confirmUnfollow() {
        // With no pending user the call does nothing. The dialog state is cleared before the
        // request, so the dialog closes even if the unfollow fails.
        val user = _pendingUnfollow.value ?: return
        _pendingUnfollow.value = null
        screenModelScope.launch {
            try {
                FriendApi.unfollow(user.userId.toString())
                // 关注列表里这条移除，粉丝列表状态回写
                removeFromFollowing(user.userId)
                updateUserInLists(user.userId) { it.copy(isMutual = false) }
                AppToast.show("已取消关注")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 取消关注失败: ${e.message}")
            }
        }
    }

    // ─── 私有方法 ──────────────────────────────────────────────

    private fun loadFollowing(page: Int) {
        screenModelScope.launch {
            try {
                // 第 1 页是首屏（用 loadedTabs 管骨架屏），第 2 页起才是加载更多（用 loadingMoreTabs 管 spinner）
                if (page > 1) markLoadingMore(0, true)
                try {
                    val resp = FriendApi.followListPage(page, PAGE_SIZE)
                    followingPage = page
                    // With a total of 40, page 2 gives 30 < 40, so there is more to load; page 3
                    // gives 45 < 40, which is false, so loading stops.
                    followingHasMore = page * PAGE_SIZE < resp.total
                    val items = resp.list.map { it.toUI(0) }
                    // Page 1 replaces the list and is the only page saved to the cache. Later
                    // pages are appended as they come and never cached.
                    if (page == 1) {
                        _following.value = items
                        persistFollowCache(0, items)
                    } else {
                        _following.value = _following.value + items
                    }
                    if (AppConfig.App.debug) println("🟢 [$TAG] 关注列表 page=$page 加载完成，共 ${resp.total} 人")
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载关注列表失败: ${e.message}")
                    // The page number and hasMore are left unchanged, so the next loadMore asks
                    // for the same page again; only a page-1 failure shows a toast.
                    if (page == 1) AppToast.show("加载失败")
                    // 保持当前数据，不更新 page
                }
            } finally {
                followingLoading = false
                // This runs after both success and failure, so page 1 always ends the skeleton for
                // the tab, even when it shows an empty list after an error.
                if (page == 1) markLoaded(0) else markLoadingMore(0, false)
            }
        }
    }

    /**
     * 关注/粉丝列表首屏成功拉到后，把整页数据回写 PageDataCache
     * 让下次 VM init 的 peekFollow() 能秒开上屏，不用等骨架屏跑完一整圈
     * 先取现有另一侧数据做合并，避免覆盖掉另一个 Tab 的缓存
     */
    private fun persistFollowCache(tabIndex: Int, items: List<FollowItemUI>) {
        // The current snapshot is read so the other tab's cached list is kept; with no snapshot,
        // the other side is stored as empty.
        val current = PageDataCache.peekFollow()
        PageDataCache.putFollow(
            if (tabIndex == 0) {
                // 刚刷完关注列表 → 新关注 + 老粉丝
                PageDataCache.FollowSnapshot(
                    following = items,
                    followers = current?.followers ?: emptyList()
                )
            } else {
                // 刚刷完粉丝列表 → 老关注 + 新粉丝
                PageDataCache.FollowSnapshot(
                    following = current?.following ?: emptyList(),
                    followers = items
                )
            }
        )
    }

    /**
     * 标记首屏加载完成
     */
    private fun markLoaded(tabIndex: Int) {
        // Adding an index that is already in the set leaves it unchanged, so repeated calls are
        // harmless.
        _loadedTabs.value = _loadedTabs.value + tabIndex
    }

    /**
     * 标记"加载更多"loading 状态（底部 spinner）
     */
    private fun markLoadingMore(tabIndex: Int, loading: Boolean) {
        // Each tab has its own index in the set, so one tab's spinner is turned on or off without
        // affecting the other's.
        _loadingMoreTabs.value = if (loading) {
            _loadingMoreTabs.value + tabIndex
        } else {
            _loadingMoreTabs.value - tabIndex
        }
    }

    /**
     * Mirrors loadFollowing for tab 1, using followerListPage, the follower paging fields, and the
     * followers half of the cache.
     */
    private fun loadFollowers(page: Int) {
        screenModelScope.launch {
            try {
                // 粉丝同理：第 1 页首屏、第 2 页起才算"加载更多"
                if (page > 1) markLoadingMore(1, true)
                try {
                    val resp = FriendApi.followerListPage(page, PAGE_SIZE)
                    followerPage = page
                    followerHasMore = page * PAGE_SIZE < resp.total
                    val items = resp.list.map { it.toUI(1) }
                    if (page == 1) {
                        _followers.value = items
                        persistFollowCache(1, items)
                    } else {
                        _followers.value = _followers.value + items
                    }
                    if (AppConfig.App.debug) println("🟢 [$TAG] 粉丝列表 page=$page 加载完成，共 ${resp.total} 人")
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载粉丝列表失败: ${e.message}")
                    if (page == 1) AppToast.show("加载失败")
                }
            } finally {
                followerLoading = false
                if (page == 1) markLoaded(1) else markLoadingMore(1, false)
            }
        }
    }

    /**
     * 同步更新两个列表中同一用户的状态
     * 关注列表和粉丝列表可能有同一个人，关注/取关操作需要两边都回写
     */
    private fun updateUserInLists(userId: Long, transform: (FollowItemUI) -> FollowItemUI) {
        // Both lists are rebuilt as new lists so their StateFlows emit the change; ids that are
        // not in a list leave that list's content the same.
        _following.value = _following.value.map { item ->
            if (item.userId == userId) transform(item) else item
        }
        _followers.value = _followers.value.map { item ->
            if (item.userId == userId) transform(item) else item
        }
    }

    /**
     * 从关注列表中移除某个用户
     */
    private fun removeFromFollowing(userId: Long) {
        // Every entry with this id is dropped; the followers list is left as it is.
        _following.value = _following.value.filter { it.userId != userId }
    }

}
