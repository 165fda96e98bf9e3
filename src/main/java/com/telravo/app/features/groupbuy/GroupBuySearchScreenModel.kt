/*
 * Holds the group-buy search screen's state as read-only StateFlows backed by private mutable
 * ones. On creation it loads stored history and hot words, and if the initial keyword is non-blank
 * it records it and fetches page one. Typing in the box requests suggestions after a pause.
 * submit, selectType and refresh all funnel into loadFirstPage, which bumps requestSeq so
 * responses from superseded requests, including pending loadMore calls, are dropped. History is
 * stored as a JSON list of strings, newest first, capped at HISTORY_LIMIT.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 团购搜索页状态机。
 *
 * 作用：接管搜索框输入、联想词请求、历史/热门词、搜索结果分页和当前搜索类型。
 */
class GroupBuySearchScreenModel(
    initialKeyword: String,
    private val cityCode: String,
    private val categoryId: String = "",
) : ScreenModel {
    private val historyJson = Json { ignoreUnknownKeys = true }
    private val historySerializer = ListSerializer(String.serializer())
    /**
     * _query is the keyword the current results belong to, while _input follows the text box on
     * every keystroke without triggering a search.
     */
    private val _query = MutableStateFlow(initialKeyword.trim())
    val query: StateFlow<String> = _query.asStateFlow()
    private val _input = MutableStateFlow(initialKeyword.trim())
    val input: StateFlow<String> = _input.asStateFlow()
    private val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()
    private val _type = MutableStateFlow(GroupBuySearchType.DEAL)
    val type: StateFlow<GroupBuySearchType> = _type.asStateFlow()
    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()
    private val _hotWords = MutableStateFlow<List<String>>(emptyList())
    val hotWords: StateFlow<List<String>> = _hotWords.asStateFlow()
    private val _deals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val deals: StateFlow<List<GroupBuyDealCard>> = _deals.asStateFlow()
    private val _stores = MutableStateFlow<List<GroupBuyStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyStore>> = _stores.asStateFlow()
    private val _searched = MutableStateFlow(false)
    val searched: StateFlow<Boolean> = _searched.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    /**
     * Last page successfully loaded: loadFirstPage resets it to 1 and loadMore advances it only
     * when a non-empty page arrives.
     */
    private var page = 1
    /**
     * Generation counter for result requests; a coroutine writes results or clears loading flags
     * only while its captured value still equals this.
     */
    private var requestSeq = 0
    private var suggestJob: Job? = null
    /**
     * Bumped on every input change and dismissal; a suggestion coroutine publishes only if its
     * captured value still matches.
     */
    private var suggestSeq = 0

    init {
        _history.value = loadHistory()
        loadHotWords()
        if (_query.value.isNotBlank()) {
            addHistory(_query.value)
            _searched.value = true
            loadFirstPage()
        }
    }

    /** 作用：加载搜索页热门词。 */
    private fun loadHotWords() {
        screenModelScope.launch {
            // An empty result from the API is replaced by the fixed FALLBACK_HOT_WORDS list.
            _hotWords.value = GroupBuyApi.getHotWords(cityCode, false).ifEmpty { FALLBACK_HOT_WORDS }
        }
    }

    /** 作用：更新搜索框输入并延迟请求联想词。 */
    fun onInputChanged(text: String) {
        _input.value = text
        suggestJob?.cancel()
        suggestSeq += 1
        if (text.isBlank()) {
            _suggestions.value = emptyList()
            return
        }
        val seq = suggestSeq
        suggestJob = screenModelScope.launch {
            // Debounce: typing "a", "ab", "abc" within 300 ms cancels the first two jobs during
            // this delay, so only "abc" is requested.
            delay(300)
            val result = GroupBuyApi.getSearchSuggest(text.trim(), cityCode, false)
            // Checked after the request because a response can still come back after cancel() was
            // called on this job.
            if (seq != suggestSeq) return@launch
            _suggestions.value = result
        }
    }

    /** 作用：清空搜索联想词并取消尚未返回的联想请求。 */
    fun dismissSuggestions() {
        suggestSeq += 1
        suggestJob?.cancel()
        _suggestions.value = emptyList()
    }

    /** 作用：提交搜索关键词。 */
    fun submit(keyword: String) {
        val value = keyword.trim()
        _query.value = value
        _input.value = value
        // Runs before the blank check, so suggestions are cleared on every submit.
        dismissSuggestions()
        if (value.isBlank()) {
            // Incrementing here invalidates any in-flight load, so its results and its finally
            // block cannot repopulate the state cleared below.
            requestSeq += 1
            _searched.value = false
            _deals.value = emptyList()
            _stores.value = emptyList()
            _hasMore.value = false
            _isLoading.value = false
            _isRefreshing.value = false
            return
        }
        addHistory(value)
        _searched.value = true
        // Old results are cleared first so the previous keyword's cards do not show while the new
        // query loads.
        _deals.value = emptyList()
        _stores.value = emptyList()
        _hasMore.value = false
        _isLoading.value = true
        loadFirstPage()
    }

    /** 作用：切换团购搜索结果类型，并在已有关键词时重新加载。 */
    fun selectType(type: GroupBuySearchType) {
        // Selecting the already active type returns early and does not reload.
        if (_type.value == type) return
        _type.value = type
        if (_searched.value && _query.value.isNotBlank()) {
            _isLoading.value = true
            loadFirstPage()
        }
    }

    /** 作用：重新加载当前关键词的搜索结果。 */
    fun refresh() {
        // Ignored before any search and while a first-page load or refresh is running, so
        // refreshes never overlap.
        if (!_searched.value || _isLoading.value || _isRefreshing.value) return
        _isRefreshing.value = true
        loadFirstPage()
    }

    /** 作用：加载当前关键词和类型的首页搜索结果。 */
    private fun loadFirstPage() {
        // Keyword and type are captured before launching so later edits cannot change what this
        // request asks for or how its hasMore is chosen.
        val seq = ++requestSeq
        val keyword = _query.value
        val searchType = _type.value
        screenModelScope.launch {
            _isLoading.value = true
            try {
                page = 1
                val result = GroupBuyApi.search(keyword, searchType.key, cityCode, categoryId, 1, PAGE_SIZE, false)
                if (seq != requestSeq) return@launch
                _deals.value = result.deals.list
                _stores.value = result.stores.list
                // Both lists are stored, but hasMore follows only the list for the active type,
                // since loadMore pages just that one.
                _hasMore.value = if (searchType == GroupBuySearchType.DEAL) {
                    result.deals.hasMore
                } else {
                    result.stores.hasMore
                }
            } finally {
                // A superseded request leaves the flags alone because the newer request owns them
                // and clears them when it finishes.
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _isRefreshing.value = false
                }
            }
        }
    }

    /** 作用：加载下一页搜索结果。 */
    fun loadMore() {
        if (!_searched.value || _isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        // Captured without incrementing, so a first-page load started meanwhile makes this result
        // be discarded.
        val seq = requestSeq
        val keyword = _query.value
        val searchType = _type.value
        // With page 1 loaded, this asks for page 2, and page becomes 2 only if that page has
        // items.
        val nextPage = page + 1
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val result = GroupBuyApi.search(keyword, searchType.key, cityCode, categoryId, nextPage, PAGE_SIZE, false)
                if (seq != requestSeq) return@launch
                if (searchType == GroupBuySearchType.DEAL) {
                    // An empty page ends paging even if the server reported hasMore, which stops
                    // repeated requests for the same page.
                    if (result.deals.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        _deals.value = _deals.value + result.deals.list
                        _hasMore.value = result.deals.hasMore
                        page = nextPage
                    }
                } else {
                    if (result.stores.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        _stores.value = _stores.value + result.stores.list
                        _hasMore.value = result.stores.hasMore
                        page = nextPage
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w(TAG, "搜索加载更多失败: ${e.message}")
            } finally {
                // Cleared whether or not the result was stale, so the guard in loadMore cannot
                // stay stuck.
                _isLoadingMore.value = false
            }
        }
    }

    /** 作用：从设置存储读取搜索历史。 */
    private fun loadHistory(): List<String> {
        // Missing or blank storage gives an empty list; a decode or read failure is logged and
        // also yields empty; entries are then trimmed, blanks and duplicates dropped, and the list
        // cut to HISTORY_LIMIT.
        return runCatching {
            val raw = SettingsManager.get(HISTORY_KEY, "")
            if (raw.isBlank()) emptyList() else historyJson.decodeFromString(historySerializer, raw)
        }.onFailure { AppLogger.w(TAG, "搜索历史读取失败: ${it.message}") }
            .getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(HISTORY_LIMIT)
    }

    /** 作用：把搜索历史写入设置存储。 */
    private fun persistHistory(values: List<String>) {
        // A write failure is only logged; the in-memory history has already been updated by the
        // caller.
        runCatching {
            SettingsManager.put(HISTORY_KEY, historyJson.encodeToString(historySerializer, values))
        }.onFailure { AppLogger.w(TAG, "搜索历史写入失败: ${it.message}") }
    }

    /** 作用：把关键词加入最近搜索历史。 */
    private fun addHistory(keyword: String) {
        // Moves the keyword to the front: history [b, a, c] plus "a" becomes [a, b, c], and an
        // eleventh distinct keyword drops the oldest entry.
        val next = (listOf(keyword) + _history.value.filterNot { it == keyword }).take(HISTORY_LIMIT)
        _history.value = next
        persistHistory(next)
    }

    /** 作用：删除一条搜索历史记录。 */
    fun removeHistory(keyword: String) {
        // Removes every entry equal to the keyword and persists the shortened list.
        val next = _history.value.filterNot { it == keyword }
        _history.value = next
        persistHistory(next)
    }

    /** 作用：清空全部搜索历史。 */
    fun clearHistory() {
        _history.value = emptyList()
        persistHistory(emptyList())
    }

    companion object {
        private const val TAG = "GroupBuySearch"
        /**
         * Items per request for both first-page and load-more calls.
         */
        private const val PAGE_SIZE = 15
        private const val HISTORY_KEY = "groupbuy_search_history"
        private const val HISTORY_LIMIT = 10
        private val FALLBACK_HOT_WORDS = listOf("火锅", "烤肉", "奶茶", "电影", "自助餐", "KTV", "美发", "洗浴")
    }
}
