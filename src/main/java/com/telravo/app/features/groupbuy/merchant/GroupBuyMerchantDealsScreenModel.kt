/*
 * Drives a merchant's deal list screen. It fetches pages of deals filtered by keyword and shelf
 * status and appends later pages as the user scrolls. It also runs on-shelf, off-shelf and delete
 * actions, each followed by a background reload of page 1. All results are published through
 * read-only StateFlows backed by private MutableStateFlows. load() shares page, loadJob and
 * loadToken with refreshQuietly(), and each new load bumps the token so that responses from
 * superseded requests are ignored.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商品管理屏幕 ScreenModel。
 *
 * 分页规则：
 *  - 每页 15 条；
 *  - 上拉加载；
 *  - 按关键词与上下架状态筛选；
 *  - 上下架 / 删除调用对应接口后刷新第一页。
 */
class GroupBuyMerchantDealsScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantDeals"
        /**
         * Page size sent to listDeals by both normal and quiet reloads.
         */
        private const val PAGE_SIZE = 15
    }

    private val _deals = MutableStateFlow<List<GroupBuyMerchantDeal>>(emptyList())
    val deals: StateFlow<List<GroupBuyMerchantDeal>> = _deals.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Starts true so the screen shows a spinner before init's first load; init clears it when the
     * session is already invalid.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /**
     * 上下架状态筛选：null=全部。
     */
    private val _status = MutableStateFlow<Int?>(null)
    val status: StateFlow<Int?> = _status.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    private val _acting = MutableStateFlow(false)
    val acting: StateFlow<Boolean> = _acting.asStateFlow()

    /**
     * 1-based page last requested; loadMore bumps it before requesting, and a failed load-more
     * steps it back, never below 1.
     */
    private var page = 1
    private var loadJob: Job? = null
    /**
     * Generation counter: a coroutine writes results or clears the loading flags only while its
     * captured token still equals this value.
     */
    private var loadToken: Long = 0L

    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            refresh()
        }
    }

    /**
     * Only stores the text; the list is not reloaded until refresh() runs, which then reads the
     * current keyword.
     */
    fun onKeywordChange(value: String) {
        _keyword.value = value
    }

    fun onStatusChange(value: Int?) {
        // Choosing the filter that is already selected is a no-op, so no redundant reload is
        // started.
        if (_status.value == value) return
        _status.value = value
        refresh()
    }

    /** 重新加载第一页。 */
    fun refresh() {
        page = 1
        load(reset = true)
    }

    fun loadMore() {
        // Prevents stacked requests: with hasMore true and nothing loading, page goes from 1 to 2,
        // and only page 2 is fetched and appended.
        if (!_hasMore.value || _loadingMore.value || _loading.value) return
        page += 1
        load(reset = false)
    }

    private fun load(reset: Boolean) {
        // No request is made once the session is invalid, and the loading flags are left as they
        // are.
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            return
        }
        if (reset) {
            // Only a reset cancels the previous job; a load-more leaves it running, but the token
            // bump below makes that older job discard its result.
            loadJob?.cancel()
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""

        loadToken += 1
        val token = loadToken
        loadJob = screenModelScope.launch {
            try {
                val response = GroupBuyMerchantApi.listDeals(
                    _keyword.value,
                    _status.value,
                    page,
                    PAGE_SIZE,
                )
                // A newer load or quiet refresh has started, so this stale page must not overwrite
                // the list.
                if (token != loadToken) return@launch
                _total.value = response.total
                // Example: with 15 deals shown and page 2 returning 15 more, the list grows to 30;
                // a reset replaces it instead.
                _deals.value = if (reset) response.list else _deals.value + response.list
                _hasMore.value = response.hasMore
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer reset or by the screen's scope is not
                // reported as a load error.
                throw e
            } catch (e: Throwable) {
                if (token != loadToken) return@launch
                if (handleExpired(e)) return@launch
                // Undoes loadMore's increment so that a retry asks for the same page; a failed
                // page 3 leaves page at 2.
                if (!reset) page = (page - 1).coerceAtLeast(1)
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载商品列表失败: ${e.message}")
            } finally {
                // Only the current request may clear the flags, otherwise a cancelled older job
                // could hide the spinner of the newer one.
                if (token == loadToken) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    fun performAction(action: DealAction, onDone: () -> Unit) {
        // Only one shelf or delete action runs at a time; the flag is cleared in finally whatever
        // the outcome.
        if (_acting.value) return
        _acting.value = true
        screenModelScope.launch {
            try {
                when (action.type) {
                    DealActionType.ON_SHELF -> GroupBuyMerchantApi.onShelfDeal(action.deal.id)
                    DealActionType.OFF_SHELF -> GroupBuyMerchantApi.offShelfDeal(action.deal.id)
                    DealActionType.DELETE -> GroupBuyMerchantApi.deleteDeal(action.deal.id)
                }
                AppToast.show(
                    when (action.type) {
                        DealActionType.ON_SHELF -> "已上架"
                        DealActionType.OFF_SHELF -> "已下架"
                        DealActionType.DELETE -> "已删除"
                    },
                )
                // Reached only after the API call and the toast succeeded.
                onDone()
                // 操作后刷新当前列表（回到第一页）
                // The quiet reload replaces the list with page 1 and resets page on success, so the
                // next loadMore requests page 2.
                refreshQuietly()
            } catch (_: GroupBuyMerchantSessionExpiredException) {
                // Caught before the ApiException branch, so this exception type marks expiry
                // without further checks.
                _expired.value = true
            } catch (e: ApiException) {
                if (handleExpired(e)) return@launch
                // A blank server message falls back to a generic failure text.
                AppToast.show(e.serverMessage.ifBlank { "操作失败，请稍后重试" })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                AppToast.show(gbMerchantErrorText(e))
                if (AppConfig.App.debug) println("🟡 [$TAG] 商品操作失败: ${e.message}")
            } finally {
                _acting.value = false
            }
        }
    }

    /**
     * Reloads page 1 without showing the loading spinner. Only expiry is surfaced; other failures
     * are logged and leave the list unchanged.
     */
    private fun refreshQuietly() {
        // 静默刷新第一页：不改动 loading 状态
        screenModelScope.launch {
            try {
                val response = GroupBuyMerchantApi.listDeals(
                    _keyword.value,
                    _status.value,
                    1,
                    PAGE_SIZE,
                )
                // A load-more still in flight belongs to the old list, so it is cancelled and
                // its result dropped. A running first-page load is left to replace the list.
                if (!_loading.value) {
                    loadJob?.cancel()
                    loadToken += 1
                    _loadingMore.value = false
                }
                // The list is replaced even while a first-page load is running; that load may
                // later overwrite it with its own page 1.
                _total.value = response.total
                _deals.value = response.list
                page = 1
                _hasMore.value = response.hasMore
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                if (AppConfig.App.debug) println("🟡 [$TAG] 刷新商品列表失败: ${e.message}")
            }
        }
    }

    /**
     * Treats the session-expired exception, or an ApiException with code 401, as expiry. It sets
     * expired and returns true so the caller stops handling the error.
     */
    private fun handleExpired(e: Throwable): Boolean {
        val expired = e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }
}
