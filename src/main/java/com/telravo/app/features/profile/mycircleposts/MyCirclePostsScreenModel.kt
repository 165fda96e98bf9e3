/*
 * Holds the signed-in user's own circle posts as a paged list, exposed through read-only
 * StateFlows along with a first-load flag, a load-more flag and a has-more flag. The init block
 * loads page 1, then listens for account-change events. Each such event bumps accountEpoch, clears
 * the list and reloads. The two paging loads note the epoch when they are called and drop their
 * result if it has changed. Like, edit, take-down, relist and delete each call CircleApi in
 * screenModelScope and, on success, rewrite the list in place. Favorite and share counts are
 * adjusted locally with no network call.
 */
package com.telravo.app.features.profile.mycircleposts

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull

/**
 * 我的动态页面 ScreenModel
 *
 * 管理分页加载、点赞、下架、删除等操作
 */
class MyCirclePostsScreenModel : ScreenModel {

    companion object {
        private const val TAG = "MyCirclePostsSM"
        /**
         * Sent as pageSize for the first page and for every later page. Whether more pages exist
         * comes from the server's hasMore flag, not from comparing result sizes to this value.
         */
        private const val PAGE_SIZE = 15
    }

    /** 动态列表 */
    private val _posts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    /**
     * Every change replaces the whole list with a new one, so collectors receive each update as a
     * new value.
     */
    val posts: StateFlow<List<CirclePostItem>> = _posts.asStateFlow()

    /** 首次加载状态 */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 加载更多状态 */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /** 是否还有更多 */
    private val _hasMore = MutableStateFlow(true)
    /**
     * Starts true and is reset to true on account change, so loadMore is only blocked once a
     * server response reports no more pages.
     */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 当前页码 */
    private var currentPage = 0

    /**
     * account epoch：切换账号时自增，过期请求结果不落地
     */
    private var accountEpoch = 0

    /**
     * The first load starts right away. The event collector then runs for as long as
     * screenModelScope lives.
     */
    init {
        currentPage = 1
        loadFirstPage()
        screenModelScope.launch {
            AppEventBus.events
                .filterIsInstance<AppEvent.AccountChanged>()
                .collect {
                    if (AppConfig.App.debug) println("🟢 [MyCirclePostsSM] AccountChanged：清空并重拉我的动态")
                    // Bumping the epoch first makes any in-flight load discard its result. For
                    // example, a load notes epoch 0, the account changes and the epoch becomes 1,
                    // then the old response arrives, 0 != 1, and it returns without touching the
                    // list.
                    accountEpoch++
                    _posts.value = emptyList()
                    _hasMore.value = true
                    currentPage = 1
                    loadFirstPage()
                }
        }
    }

    /**
     * 加载首页（下拉刷新也走这里）
     */
    fun loadFirstPage() {
        // Read before launching, so the later check compares against the epoch at the moment the
        // load was asked for.
        val epoch = accountEpoch
        screenModelScope.launch {
            // The finally block clears this even when a stale result returns early from the try.
            _isLoading.value = true
            try {
                val (posts, hasMore) = CircleApi.getMyPosts(page = 1, pageSize = PAGE_SIZE)
                if (epoch != accountEpoch) return@launch  // 账号已切换，结果作废
                _posts.value = posts
                // Resets to page 1 with the new list, so the next loadMore asks for page 2; a failed
                // refresh keeps the old list and its page.
                currentPage = 1
                _hasMore.value = hasMore
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 加载我的动态首页成功: ${posts.size} 条, hasMore=$hasMore")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载我的动态首页失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加载下一页（上拉加载更多）
     */
    fun loadMore() {
        // Skips the call while a page request is running or after the server has reported the end
        // of the list.
        if (_isLoadingMore.value || !_hasMore.value) return
        val epoch = accountEpoch
        screenModelScope.launch {
            _isLoadingMore.value = true
            // After the first page currentPage is 1, so this asks for page 2. Because currentPage
            // advances only on success, a failed request retries the same page next time.
            val nextPage = currentPage + 1
            try {
                val (posts, hasMore) = CircleApi.getMyPosts(page = nextPage, pageSize = PAGE_SIZE)
                if (epoch != accountEpoch) return@launch  // 账号已切换，结果作废
                // New items are appended after the existing ones without checking ids.
                _posts.value = _posts.value + posts
                _hasMore.value = hasMore
                currentPage = nextPage
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 加载更多成功: page=$nextPage, size=${posts.size}, hasMore=$hasMore")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载更多失败: ${e.message}")
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 点赞/取消点赞
     *
     * 调用接口后更新本地点赞状态与点赞数。
     */
    fun toggleLike(post: CirclePostItem) {
        // The direction comes from the passed post's isLiked. The matching list entry gets the
        // flipped flag and a count derived from the passed post. For example, liked with 0 gives 0
        // after the floor, and not liked with 4 gives 5. Any exception leaves the list unchanged.
        screenModelScope.launch {
            try {
                val response = if (post.isLiked) {
                    CircleApi.unlikePost(post.id)
                } else {
                    CircleApi.likePost(post.id)
                }
                // 本地状态更新
                _posts.value = _posts.value.map { item ->
                    if (item.id == post.id) {
                        item.copy(
                            isLiked = !post.isLiked,
                            likeCount = if (post.isLiked) {
                                (post.likeCount - 1).coerceAtLeast(0)
                            } else {
                                post.likeCount + 1
                            }
                        )
                    } else {
                        item
                    }
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 点赞操作失败: ${e.message}")
                }
            }
        }
    }

    /** 本地更新收藏数（收藏/取消收藏成功后调用） */
    fun bumpFavoriteCount(postId: String, delta: Int) {
        // delta may be negative, and the result is floored at zero. For example, a count of 0 with
        // delta -1 stays 0.
        _posts.value = _posts.value.map { item ->
            if (item.id == postId) {
                item.copy(favoriteCount = (item.favoriteCount + delta).coerceAtLeast(0))
            } else {
                item
            }
        }
    }

    /** 本地更新转发数 */
    fun bumpShareCount(postId: String) {
        // Only increments, so no floor is needed here.
        _posts.value = _posts.value.map { item ->
            if (item.id == postId) item.copy(shareCount = item.shareCount + 1) else item
        }
    }

    /**
     * 编辑动态（重新发布）
     *
     * 原地更新服务端返回的新对象；
     * 后端未回传对象时，按本次提交的内容本地更新。
     */
    fun updatePost(
        postId: String,
        content: String,
        commentDisabled: Boolean,
        visibility: String,
        permittedUserIds: List<String>,
    ) {
        screenModelScope.launch {
            try {
                val response = CircleApi.updatePost(
                    id = postId,
                    content = content,
                    commentDisabled = commentDisabled,
                    visibility = visibility,
                    permittedUserIds = permittedUserIds,
                )
                // On success, the data element is decoded into a CirclePostItem with the
                // response's own parser, unless the element is JSON null.
                if (response.isSuccess) {
                    val element = response.dataElement()
                    val updated = if (element is JsonNull) {
                        null
                    } else {
                        response.jsonParser.decodeFromJsonElement(CirclePostItem.serializer(), element)
                    }
                    // 原地更新列表中的该帖子；服务端未回传完整对象时用本地字段兜底
                    _posts.value = _posts.value.map { item ->
                        if (item.id != postId) return@map item
                        // A decoded server object replaces the whole item. Without one, only the
                        // four submitted fields change and the rest of the item is kept.
                        updated ?: item.copy(
                            content = content,
                            commentDisabled = commentDisabled,
                            visibility = visibility,
                            permittedUserIds = permittedUserIds,
                        )
                    }
                    AppToast.show("已重新发布")
                } else {
                    // A null or blank server message falls back to the fixed failure text.
                    AppToast.show(response.msg?.takeIf { it.isNotBlank() } ?: "编辑失败")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 编辑帖子失败: ${e.message}")
                }
                AppToast.show("编辑失败，请重试")
            }
        }
    }

    /**
     * 下架动态（本地置 status=1，可随时重新上架）
     */
    fun offlinePost(postId: String) {
        screenModelScope.launch {
            try {
                val response = CircleApi.offlinePost(postId)
                // When the server rejects the request, the list is left untouched.
                if (!response.isSuccess) {
                    AppToast.show(response.msg?.takeIf { it.isNotBlank() } ?: "下架失败")
                    return@launch
                }
                // The post stays in the list, marked with offlineStatus 1, rather than being
                // removed.
                _posts.value = _posts.value.map { item ->
                    if (item.id == postId) item.copy(offlineStatus = 1) else item
                }
                AppToast.show("已下架，可随时重新上架")
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 下架失败: ${e.message}")
                }
                AppToast.show("下架失败，请重试")
            }
        }
    }

    /**
     * 重新上架动态。服务端回传更新后的对象时用它替换，并将该帖移到列表首位。
     */
    fun onlinePost(postId: String) {
        screenModelScope.launch {
            try {
                val response = CircleApi.onlinePost(postId)
                if (!response.isSuccess) {
                    AppToast.show(response.msg?.takeIf { it.isNotBlank() } ?: "上架失败")
                    return@launch
                }
                val element = response.dataElement()
                val updated = if (element is JsonNull) {
                    null
                } else {
                    response.jsonParser.decodeFromJsonElement(CirclePostItem.serializer(), element)
                }
                // Looked up before the list is rewritten, so the fallback copy reflects the
                // current entry.
                val existing = _posts.value.firstOrNull { it.id == postId }
                // 服务端回传则整体替换；否则本地置 offlineStatus=0
                val item = updated ?: existing?.copy(offlineStatus = 0)
                _posts.value = if (item == null) {
                    _posts.value
                } else {
                    // Puts the item first, followed by every other entry without that id. A server
                    // object for a post not in the list is inserted at the front. If there is
                    // neither a server object nor an existing entry, the list is unchanged.
                    listOf(item) + _posts.value.filterNot { it.id == postId }
                }
                // auditStatus=1 表示已审核通过，否则提示审核通过后才对其他用户可见
                val pending = (item?.auditStatus ?: 0) != 1
                // When no item is available, auditStatus counts as 0, so the pending-review
                // message is shown.
                AppToast.show(if (pending) "已上架，审核通过后其他用户可见" else "已上架")
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 上架失败: ${e.message}")
                }
                AppToast.show("上架失败，请重试")
            }
        }
    }

    /**
     * 删除动态
     */
    fun deletePost(postId: String) {
        screenModelScope.launch {
            try {
                val response = CircleApi.deletePost(postId)
                if (!response.isSuccess) {
                    AppToast.show(response.msg?.takeIf { it.isNotBlank() } ?: "删除失败")
                    return@launch
                }
                // Removes every entry with this id, and only after the server confirms the delete.
                _posts.value = _posts.value.filterNot { it.id == postId }
                AppToast.show("动态已删除")
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 删除帖子失败: ${e.message}")
                }
                AppToast.show("删除失败，请重试")
            }
        }
    }
}
