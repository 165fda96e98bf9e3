/*
 * Holds the state for a merchant's paged, filterable list of customer reviews and lets owners or
 * managers appeal a single review. The screen observes each value as a StateFlow. Keyword edits
 * are only staged until search() applies them, while a rating change reloads at once. load()
 * either restarts at page 1 or appends the next page, and a sequence counter drops replies from
 * requests that a newer load has replaced. A session that is invalid at start, or a 401 or
 * session-expired error, sets expired instead of an error message.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantReviewItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GroupBuyMerchantReviewsScreenModel : ScreenModel {

    private val _reviews = MutableStateFlow<List<GroupBuyMerchantReviewItem>>(emptyList())
    val reviews: StateFlow<List<GroupBuyMerchantReviewItem>> = _reviews.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _rating = MutableStateFlow(0)
    val rating: StateFlow<Int> = _rating.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()
    /**
     * Trimmed keyword actually sent to the server; it only changes in search(), so typing alone
     * never alters the query used by later page loads.
     */
    private var appliedKeyword = ""

    private val _appealing = MutableStateFlow(false)
    val appealing: StateFlow<Boolean> = _appealing.asStateFlow()

    private val _appealReason = MutableStateFlow("")
    val appealReason: StateFlow<String> = _appealReason.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Next page to request; it advances only after a reply reports more pages.
     */
    private var page = 1
    /**
     * Bumped by every load that proceeds; each request keeps its own copy and may only write state
     * while it still equals this value.
     */
    private var loadSeq = 0

    init {
        // loading starts true for the first fetch, so it must be cleared by hand when no request
        // is made.
        if (GroupBuyMerchantSession.isValid()) load(reset = true)
        else {
            _expired.value = true
            _loading.value = false
        }
    }

    fun onKeywordChange(value: String) {
        _keyword.value = value.take(64)
    }

    fun search() {
        appliedKeyword = _keyword.value.trim()
        load(reset = true)
    }

    fun setRating(value: Int) {
        if (_rating.value == value) return
        _rating.value = value
        load(reset = true)
    }

    fun onAppealReasonChange(value: String) {
        _appealReason.value = value.take(255)
    }

    fun consumeNotice() { _notice.value = "" }

    fun canAppeal(): Boolean {
        val role = GroupBuyMerchantSession.role()
        // Any other role, including an absent one, cannot appeal.
        return role == "owner" || role == "manager"
    }

    fun appeal(review: GroupBuyMerchantReviewItem) {
        // Blocks a second submission while one is still in flight.
        if (_appealing.value) return
        val reason = _appealReason.value.trim()
        if (reason.length < 2) {
            _error.value = "请填写至少 2 个字的申诉理由"
            return
        }
        if (review.id.isBlank()) {
            _error.value = "评价参数缺失"
            return
        }
        _appealing.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.appealReview(review.id, reason)
                _notice.value = "申诉已提交，等待平台审核"
                _appealReason.value = ""
                // Mark the appealed review locally so the list reflects the pending appeal
                _reviews.value = _reviews.value.map {
                    if (it.id == review.id) it.copy(appealStatus = 10) else it
                }
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 提交评价申诉失败: ${e.message}")
                }
            } finally {
                _appealing.value = false
            }
        }
    }

    fun load(reset: Boolean) {
        // Appending needs no load in flight and a known next page; a reset always proceeds and
        // replaces any running request.
        if (!reset && (_loading.value || _loadingMore.value || !_hasMore.value)) return
        val seq = ++loadSeq
        if (reset) {
            page = 1
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""
        screenModelScope.launch {
            try {
                // A rating of 0 and a blank keyword are sent as null, meaning no filter.
                val result = GroupBuyMerchantApi.listReviews(
                    rating = _rating.value.takeIf { it != 0 },
                    keyword = appliedKeyword.takeIf { it.isNotBlank() },
                    page = page,
                    pageSize = PAGE_SIZE,
                )
                // Example: page 2 for rating 5 is loading (seq 2) when the rating changes to 3
                // (seq 3); the late rating-5 reply sees 2 ≠ 3 and is dropped.
                if (seq != loadSeq) return@launch
                _reviews.value = if (reset) result.list else _reviews.value + result.list
                _total.value = result.total
                _hasMore.value = result.hasMore
                // After page 1 replies with hasMore, page becomes 2, so the next load(reset =
                // false) fetches page 2.
                if (result.hasMore) page++
            } catch (e: Throwable) {
                if (seq != loadSeq) return@launch
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载评价失败: ${e.message}")
                }
            } finally {
                // Only the latest request clears the spinners; a replaced request would otherwise
                // hide the loading state of the one that replaced it.
                if (seq == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    /**
     * Returns true when the error means the session ended, so callers skip showing an error
     * message.
     */
    private fun handleExpired(e: Throwable): Boolean {
        if (e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "GroupBuyMerchantReviews"
        private const val PAGE_SIZE = 15
    }
}
