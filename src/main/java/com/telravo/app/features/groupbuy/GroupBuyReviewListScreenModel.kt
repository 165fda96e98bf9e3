/*
 * Loads a deal's reviews page by page, filtered by a tag that groupBuyReviewTagKey turns into an
 * API key. The reviews and their loading and notice state are exposed as StateFlows. Every
 * loadFirstPage bumps requestSeq, so only the newest first-page request, and any loadMore started
 * under it, can write the list. refresh and selectTag both go through loadFirstPage. toggleLike
 * and reportReview act on single reviews and report outcomes through notice.
 */
package com.telravo.app.features.groupbuy
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyReview
import com.telravo.app.core.config.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 评价筛选标签文案 → 标签 key 映射 */
fun groupBuyReviewTagKey(tag: String): String = when (tag) {
    "图·视频" -> "image"
    "好评" -> "good"
    "中评" -> "middle"
    "差评" -> "bad"
    "有图" -> "image"
    "good" -> "good"
    "middle" -> "middle"
    "bad" -> "bad"
    "image" -> "image"
    else -> tag
}

class GroupBuyReviewListScreenModel(
    private val dealId: String
) : ScreenModel {

    private val _reviews = MutableStateFlow<List<GroupBuyReview>>(emptyList())
    val reviews: StateFlow<List<GroupBuyReview>> = _reviews.asStateFlow()

    private val _tag = MutableStateFlow("")
    val tag: StateFlow<String> = _tag.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    /**
     * Reset to 1 when a first-page coroutine starts. Advanced only by a current loadMore that
     * returns a non-empty page.
     */
    private var page = 1
    // Incremented per first-page load so that responses of older requests are ignored.
    private var requestSeq = 0
    /**
     * Holds the ids whose like request is in flight. add returns false for a duplicate, so
     * repeated taps on the same review are ignored until the request ends.
     */
    private val likingIds = mutableSetOf<String>()

    init {
        loadFirstPage()
    }

    fun selectTag(tag: String) {
        if (_tag.value == tag) return
        _tag.value = tag
        _reviews.value = emptyList()
        _hasMore.value = false
        _loaded.value = false
        _isLoading.value = false
        page = 1
        loadFirstPage()
    }

    /**
     * This method has no in-progress guard, so each call supersedes the previous one. A failure is
     * only logged in debug builds. The old list stays in place, and loaded still becomes true.
     */
    fun loadFirstPage() {
        val seq = ++requestSeq
        val tagKey = groupBuyReviewTagKey(_tag.value)
        screenModelScope.launch {
            _isLoading.value = true
            // The reset happens before the request, so after a failed load the next loadMore asks
            // for page 2.
            page = 1
            try {
                val data = GroupBuyApi.getDealReviews(
                    dealId = dealId,
                    page = 1,
                    pageSize = PAGE_SIZE,
                    tag = tagKey,
                )
                if (seq == requestSeq) {
                    _reviews.value = data.list
                    _hasMore.value = data.hasMore
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "评价加载失败: ${e.message}")
                }
            } finally {
                if (seq == requestSeq) {
                    _isLoading.value = false
                    // Clears the flag that refresh set, but only for the newest request.
                    _isRefreshing.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun refresh() {
        // Skipped while a first-page load or refresh runs. Otherwise _isRefreshing stays true
        // until that load's finally block.
        if (_isLoading.value || _isRefreshing.value) return
        _isRefreshing.value = true
        loadFirstPage()
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        val seq = requestSeq
        val tagKey = groupBuyReviewTagKey(_tag.value)
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val nextPage = page + 1
                val data = GroupBuyApi.getDealReviews(
                    dealId = dealId,
                    page = nextPage,
                    pageSize = PAGE_SIZE,
                    tag = tagKey,
                )
                if (seq != requestSeq) return@launch
                // An empty page ends paging without advancing page, even if more pages were
                // expected.
                if (data.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _reviews.value = _reviews.value + data.list
                    _hasMore.value = data.hasMore
                    page = nextPage
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "评价加载更多失败: ${e.message}")
                }
            } finally {
                // Cleared even when the response was stale.
                _isLoadingMore.value = false
            }
        }
    }

    fun toggleLike(reviewId: String) {
        // Rejects blank ids and ids already in likingIds. Each early return below removes the id
        // again.
        if (reviewId.isBlank() || !likingIds.add(reviewId)) return
        val current = _reviews.value.firstOrNull { it.id == reviewId } ?: run {
            likingIds.remove(reviewId)
            return
        }
        // Only liking is supported; an already liked review is left as it is.
        if (current.isLiked) {
            likingIds.remove(reviewId)
            return
        }
        // Optimistic update, shown before the request is sent. For example, likeCount 4 becomes 5
        // and isLiked becomes true.
        updateReview(reviewId) {
            it.copy(
                likeCount = it.likeCount + 1,
                isLiked = true
            )
        }
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.likeReview(reviewId, true, false)
                // A null result restores the values captured before the update, back to 4 and not
                // liked in the example above. A non-null result replaces the optimistic values
                // with the server's.
                if (result == null) {
                    updateReview(reviewId) { it.copy(likeCount = current.likeCount, isLiked = current.isLiked) }
                    _notice.value = "操作失败，请稍后重试"
                } else {
                    updateReview(reviewId) { it.copy(likeCount = result.likeCount, isLiked = result.isLiked) }
                }
            } finally {
                // Runs in every case, so the review can be tapped again later.
                likingIds.remove(reviewId)
            }
        }
    }

    fun reportReview(reviewId: String, reason: String) {
        if (reviewId.isBlank() || reason.isBlank()) return
        screenModelScope.launch {
            val ok = GroupBuyApi.reportReview(reviewId, reason, false)
            _notice.value = if (ok) "举报已提交，我们会尽快处理" else "举报失败，请稍后重试"
        }
    }

    fun consumeNotice() {
        // StateFlow ignores an assignment equal to its current value. Clearing notice lets the
        // same message be emitted again later.
        _notice.value = ""
    }

    private fun updateReview(reviewId: String, transform: (GroupBuyReview) -> GroupBuyReview) {
        // Replaces every entry that has this id. Building a new list gives collectors a new value.
        _reviews.value = _reviews.value.map { if (it.id == reviewId) transform(it) else it }
    }

    companion object {
        private const val TAG = "GroupBuyReviews"
        private const val PAGE_SIZE = 15
    }
}
