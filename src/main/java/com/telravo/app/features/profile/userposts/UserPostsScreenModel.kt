/*
 * Holds one user's posts as observable state for a UI and fetches them from CircleApi in pages of
 * 15. loadFirstPage replaces the list and resets paging. loadMore appends the next page, but only
 * when no other load is running and more pages remain. ensureLoaded, called from init when
 * autoLoad is set, starts the first load at most once. Like, favorite and share updates rewrite
 * the item with the matching id in that same list.
 */
package com.telravo.app.features.profile.userposts

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 用户动态列表 ScreenModel
 *
 * 支持分页加载指定用户的动态。
 */
class UserPostsScreenModel(
    private val userId: String,
    private val autoLoad: Boolean = true
) : ScreenModel {

    companion object {
        private const val TAG = "UserPostsSM"
        /**
         * Page size sent with every getUserPosts request, for first loads and later pages alike.
         */
        private const val PAGE_SIZE = 15
    }

    private val _posts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val posts: StateFlow<List<CirclePostItem>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Starts true so that loadMore is allowed before any response has set it.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * 首页数据是否已成功加载过。
     */
    private val _loaded = MutableStateFlow(false)
    /**
     * Set only when a first-page load succeeds; a failed load leaves it false.
     */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Set before loading starts and never reset, so after a failed first load ensureLoaded does
     * nothing and only a direct loadFirstPage call retries.
     */
    private var requested = false
    /**
     * Last page fetched successfully. loadMore asks for the page after it and advances it only on
     * success, so a failed page is requested again next time.
     */
    private var currentPage = 1
    private var loadMoreJob: Job? = null

    init {
        if (autoLoad) ensureLoaded()
    }

    /**
     * 保证本 VM 至多加载一次首页数据（幂等）。
     */
    fun ensureLoaded() {
        if (requested) return
        requested = true
        loadFirstPage()
    }

    fun loadFirstPage() {
        // Stops any running loadMore so that an older page is not appended to the fresh list.
        loadMoreJob?.cancel()
        screenModelScope.launch {
            _isLoading.value = true
            // For example, after pages 1 to 3 a refresh resets this to 1, so the next loadMore
            // asks for page 2.
            currentPage = 1
            try {
                val (items, hasMore) = CircleApi.getUserPosts(userId, page = 1, pageSize = PAGE_SIZE)
                _posts.value = items
                _hasMore.value = hasMore
                _loaded.value = true
                if (AppConfig.App.debug) println("🟢 [$TAG] 加载用户动态首页成功: userId=$userId, ${items.size} 条, hasMore=$hasMore")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载用户动态首页失败: userId=$userId, ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Prevents overlapping fetches and stops requests once the last page has been reached.
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val (items, hasMore) = CircleApi.getUserPosts(userId, page = nextPage, pageSize = PAGE_SIZE)
                // Items are appended without removing duplicates.
                _posts.value = _posts.value + items
                _hasMore.value = hasMore
                currentPage = nextPage
                if (AppConfig.App.debug) println("🟢 [$TAG] 加载更多成功: page=$nextPage, size=${items.size}, hasMore=$hasMore")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 切换点赞状态，请求完成后更新列表中的点赞状态与点赞数
     */
    fun toggleLike(post: CirclePostItem) {
        screenModelScope.launch {
            try {
                // The new state comes from the post argument, not the list item. For example,
                // liked with 3 likes becomes unliked with 2, and a count of 0 stays 0.
                if (post.isLiked) {
                    CircleApi.unlikePost(post.id)
                } else {
                    CircleApi.likePost(post.id)
                }
                // The list changes only after the API call returns; if it throws, nothing is
                // updated.
                _posts.value = _posts.value.map { item ->
                    if (item.id == post.id) {
                        item.copy(
                            isLiked = !post.isLiked,
                            likeCount = if (post.isLiked) (post.likeCount - 1).coerceAtLeast(0) else post.likeCount + 1
                        )
                    } else item
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 点赞操作失败: ${e.message}")
            }
        }
    }

    /**
     * 按 delta 调整收藏数（不小于 0）
     */
    fun bumpFavoriteCount(postId: String, delta: Int) {
        // For example, a count of 1 with delta -3 becomes 0. An id that is not in the list leaves
        // the list unchanged.
        _posts.value = _posts.value.map { item ->
            if (item.id == postId) {
                item.copy(favoriteCount = (item.favoriteCount + delta).coerceAtLeast(0))
            } else item
        }
    }

    /**
     * 分享数加一
     */
    fun bumpShareCount(postId: String) {
        _posts.value = _posts.value.map { item ->
            if (item.id == postId) {
                // No upper bound; an unknown postId changes nothing.
                item.copy(shareCount = item.shareCount + 1)
            } else item
        }
    }

    override fun onDispose() {
        super.onDispose()
    }
}
