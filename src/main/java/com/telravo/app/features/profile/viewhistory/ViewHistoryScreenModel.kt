/*
 * Holds the viewed-history list and exposes it to the screen as read-only flows. Construction
 * fetches page 1, and loadMore then appends later pages, keeping only records with auditStatus 1
 * and recording the last page fetched in currentPage. clearAll empties the history on the server
 * and locally. toggleLike and toggleFollow rewrite matching items in place once the server call
 * returns. Every network call runs in screenModelScope, and each loading or clearing flag is reset
 * in a finally block so that a failure never leaves it set.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.CircleApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 已看记录页级状态容器：分页加载 + 清空 + 互动。 */
class ViewHistoryScreenModel : ScreenModel {

    private val _posts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val posts: StateFlow<List<CirclePostItem>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Last page that was loaded successfully. loadMore requests the page after it, and the value
     * advances only once that page arrives.
     */
    private var currentPage = 1

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /** 清空中：防重复触发。 */
    private val _isClearing = MutableStateFlow(false)
    val isClearing: StateFlow<Boolean> = _isClearing.asStateFlow()

    /**
     * Construction starts the first fetch, so the screen does not need to call loadFirstPage
     * itself.
     */
    init { loadFirstPage() }

    /** 只保留审核通过（auditStatus == 1）的记录。 */
    private fun visibleHistory(list: List<CirclePostItem>) =
        list.filter { it.auditStatus == 1 }

    /** 加载首页（刷新）。 */
    fun loadFirstPage() {
        screenModelScope.launch {
            _isLoading.value = true
            // A refresh that succeeds restarts paging at 1. On failure the old posts and their page
            // stay.
            try {
                // hasMoreRecords comes with the raw page, so it is decided before the audit filter
                // drops any records.
                val (records, hasMoreRecords) = CircleApi.getViewHistory(1, PAGE_SIZE)
                val list = visibleHistory(records)
                _posts.value = list
                currentPage = 1
                _hasMore.value = hasMoreRecords
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] " + "加载观看记录首页成功: ${list.size}/${records.size} 条, hasMore=$hasMoreRecords")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "加载观看记录首页失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 加载下一页。 */
    fun loadMore() {
        // Returns early while a page is loading, or once the server has reported no further pages,
        // which includes after clearAll.
        if (_isLoadingMore.value || !_hasMore.value) return

        screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            // A page whose records are all filtered out adds nothing to scroll to, so the next
            // page is fetched at once.
            var again = false
            try {
                val (records, hasMoreRecords) = CircleApi.getViewHistory(nextPage, PAGE_SIZE)
                val list = visibleHistory(records)
                _posts.value = _posts.value + list
                _hasMore.value = hasMoreRecords
                currentPage = nextPage
                // For example, if page 3 returns 15 records, none of them has auditStatus 1, and
                // hasMoreRecords is true, then again becomes true. If any record survives the
                // filter, or the server has no more pages, it stays false.
                again = list.isEmpty() && hasMoreRecords
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] " + "加载更多成功: page=$nextPage, size=${list.size}/${records.size}, hasMore=$hasMoreRecords")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "加载更多失败: ${e.message}")
                }
            } finally {
                _isLoadingMore.value = false
            }
            // The retry runs only after finally has reset isLoadingMore, because the guard at the
            // top of loadMore would otherwise reject it. A failed request leaves again false, so
            // errors cannot loop.
            if (again) loadMore()
        }
    }

    /**
     * 清空全部观看记录。
     *
     * 成功后重置本地列表、总数与页码并刷新个人资料；失败仅 toast，列表保持不变。
     */
    fun clearAll() {
        if (_isClearing.value) return
        // The flag is set before launch, so a second tap that arrives before the coroutine runs is
        // already rejected.
        _isClearing.value = true
        screenModelScope.launch {
            try {
                val resp = CircleApi.clearViewHistory()
                if (resp.isSuccess) {
                    _posts.value = emptyList()
                    _hasMore.value = false
                    _total.value = 0
                    currentPage = 1
                    AppToast.show("已清空观看记录")
                    if (AppConfig.App.debug) {
                        println("🟢 [$TAG] 清空观看记录成功")
                    }
                    // 清空后刷新个人资料，失败只记日志。
                    runCatching { MineApi.getInfo() }.onFailure {
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] " + "清空后刷新个人资料失败: ${it.message}")
                        }
                    }
                } else {
                    // A blank server message falls back to the generic retry text.
                    AppToast.show(resp.msg.ifBlank { "清空失败，请重试" })
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "清空观看记录失败: ${e.message}")
                }
                AppToast.show("清空失败，请重试")
            } finally {
                _isClearing.value = false
            }
        }
    }

    /** 已看页内点赞互动。 */
    fun toggleLike(post: CirclePostItem) {
        screenModelScope.launch {
            try {
                val resp = if (post.isLiked) CircleApi.unlikePost(post.id)
                           else CircleApi.likePost(post.id)
                // The new state is derived from the post passed in, not from the list: a liked
                // post with 8 likes becomes unliked with 7. The list changes only when the call
                // returns without throwing.
                _posts.value = _posts.value.map {
                    if (it.id == post.id) it.copy(
                        isLiked = !post.isLiked,
                        likeCount = if (post.isLiked) post.likeCount - 1 else post.likeCount + 1
                    ) else it
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "点赞操作失败: ${e.message}")
                }
            }
        }
    }

    /** 已看页内关注互动。 */
    fun toggleFollow(post: CirclePostItem) {
        screenModelScope.launch {
            try {
                val resp = if (post.isFollowed) CircleApi.unfollowUser(post.userId)
                           else CircleApi.followUser(post.userId)
                // Follow state belongs to the author, so every listed post with the same userId is
                // flipped, not only the one that was tapped.
                _posts.value = _posts.value.map {
                    if (it.userId == post.userId) it.copy(isFollowed = !post.isFollowed)
                    else it
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "关注操作失败: ${e.message}")
                }
            }
        }
    }

    companion object {
        private const val TAG = "ViewHistorySM"
        /**
         * Records requested per page; a page can show fewer after filtering.
         */
        private const val PAGE_SIZE = 15
    }
}
