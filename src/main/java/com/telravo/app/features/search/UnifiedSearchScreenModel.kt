/*
 * Drives a search screen where one keyword fans out to posts, AI roles, short dramas, group-buy
 * deals or stores, and shop goods, and each result is exposed to the UI as a read-only StateFlow.
 * submit resets every result list and sequence counter, then loads only the current tab; selectTab
 * and ensureTabLoaded load the other tabs lazily, and loadedTabs records which tabs already hold
 * first-page results for the current query. Each loader captures the query, page and filters
 * before launching in screenModelScope, and it writes its results back only if its sequence number
 * is still the newest. Search history is a most-recent-first list of at most ten keywords,
 * persisted through SettingsManager as a JSON string array.
 */
package com.telravo.app.features.search

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.CircleApi
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.drama.DramaItem
import com.telravo.app.features.drama.ShortDramaBridge
import com.telravo.app.features.drama.ShortDramaCache
import com.telravo.app.features.drama.ShortDramaState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The four flags decide which tabs are visible and which loaders may run; a blank cityCode falls
 * back to a stored setting.
 */
class UnifiedSearchScreenModel(
    initialKeyword: String = "",
    private val dramaEnabled: Boolean = true,
    private val aiEnabled: Boolean = true,
    private val groupBuyEnabled: Boolean = true,
    private val shopEnabled: Boolean = true,
    cityCode: String = "",
) : ScreenModel {

    /**
     * This Json instance and the serializer are used both to decode and to encode the history,
     * which is stored as a JSON array of strings.
     */
    private val historyJson = Json { ignoreUnknownKeys = true }
    private val historySerializer = ListSerializer(String.serializer())
    /**
     * A blank cityCode argument falls back to the stored group-buy home city. If the settings read
     * throws, runCatching yields an empty code, so construction does not fail. The value is fixed
     * for the model's lifetime, so a later change to the setting is not seen here.
     */
    private val effectiveCityCode = cityCode.ifBlank {
        runCatching { SettingsManager.get("groupbuy_home_city_code", "") }.getOrDefault("")
    }

    /**
     * input follows the text field and query holds the last submitted keyword; both start from the
     * trimmed initial keyword, and submit sets them to the same value.
     */
    private val _input = MutableStateFlow(initialKeyword.trim())
    val input: StateFlow<String> = _input.asStateFlow()

    private val _query = MutableStateFlow(initialKeyword.trim())
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * The loaders, ensureTabLoaded and loadMore do nothing while this is false, so clearing it
     * with a blank submit stops all further loading until the next real search.
     */
    private val _searched = MutableStateFlow(false)
    val searched: StateFlow<Boolean> = _searched.asStateFlow()

    private val _tab = MutableStateFlow(UnifiedSearchTab.ALL)
    val tab: StateFlow<UnifiedSearchTab> = _tab.asStateFlow()

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    private val _postSort = MutableStateFlow(PostSearchSort.RELEVANCE)
    val postSort: StateFlow<PostSearchSort> = _postSort.asStateFlow()

    private val _postRange = MutableStateFlow(PostSearchRange.ALL)
    val postRange: StateFlow<PostSearchRange> = _postRange.asStateFlow()

    private val _postMedia = MutableStateFlow(PostSearchMedia.ALL)
    val postMedia: StateFlow<PostSearchMedia> = _postMedia.asStateFlow()

    private val _posts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val posts: StateFlow<List<CirclePostItem>> = _posts.asStateFlow()
    private val _postsLoading = MutableStateFlow(false)
    val postsLoading: StateFlow<Boolean> = _postsLoading.asStateFlow()
    private val _postsHasMore = MutableStateFlow(false)
    val postsHasMore: StateFlow<Boolean> = _postsHasMore.asStateFlow()

    /**
     * null means dramas have not been searched for the current query, and ensureTabLoaded uses
     * that to decide whether to load; an empty list means the search ran and found nothing or
     * failed.
     */
    private val _dramas = MutableStateFlow<List<DramaItem>?>(null)
    val dramas: StateFlow<List<DramaItem>?> = _dramas.asStateFlow()
    private val _dramaLoading = MutableStateFlow(false)
    val dramaLoading: StateFlow<Boolean> = _dramaLoading.asStateFlow()

    private val _aiRoles = MutableStateFlow<List<AiRoleCard>>(emptyList())
    val aiRoles: StateFlow<List<AiRoleCard>> = _aiRoles.asStateFlow()
    private val _aiLoading = MutableStateFlow(false)
    val aiLoading: StateFlow<Boolean> = _aiLoading.asStateFlow()
    private val _aiHasMore = MutableStateFlow(false)
    val aiHasMore: StateFlow<Boolean> = _aiHasMore.asStateFlow()

    /**
     * The all* flows hold the ALL tab's one-page previews, kept apart from the paged per-tab lists
     * so the two never overwrite each other.
     */
    private val _allPosts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val allPosts: StateFlow<List<CirclePostItem>> = _allPosts.asStateFlow()

    private val _allRoles = MutableStateFlow<List<AiRoleCard>>(emptyList())
    val allRoles: StateFlow<List<AiRoleCard>> = _allRoles.asStateFlow()

    private val _allDeals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val allDeals: StateFlow<List<GroupBuyDealCard>> = _allDeals.asStateFlow()

    private val _allGoods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val allGoods: StateFlow<List<ShopGoodsCard>> = _allGoods.asStateFlow()

    private val _allDramas = MutableStateFlow<List<DramaItem>>(emptyList())
    val allDramas: StateFlow<List<DramaItem>> = _allDramas.asStateFlow()

    private val _allLoading = MutableStateFlow(false)
    val allLoading: StateFlow<Boolean> = _allLoading.asStateFlow()

    private val _groupBuyMode = MutableStateFlow(GroupBuySearchMode.DEAL)
    val groupBuyMode: StateFlow<GroupBuySearchMode> = _groupBuyMode.asStateFlow()
    private val _deals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val deals: StateFlow<List<GroupBuyDealCard>> = _deals.asStateFlow()
    private val _stores = MutableStateFlow<List<GroupBuyStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyStore>> = _stores.asStateFlow()
    private val _groupBuyLoading = MutableStateFlow(false)
    val groupBuyLoading: StateFlow<Boolean> = _groupBuyLoading.asStateFlow()
    private val _groupBuyHasMore = MutableStateFlow(false)
    val groupBuyHasMore: StateFlow<Boolean> = _groupBuyHasMore.asStateFlow()

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()
    private val _goodsLoading = MutableStateFlow(false)
    val goodsLoading: StateFlow<Boolean> = _goodsLoading.asStateFlow()
    private val _goodsHasMore = MutableStateFlow(false)
    val goodsHasMore: StateFlow<Boolean> = _goodsHasMore.asStateFlow()

    /**
     * ALL and POSTS are always shown and the other tabs follow the constructor flags; the list is
     * built once, and its order is the order of the tabs.
     */
    val visibleTabs: List<UnifiedSearchTab> = buildList {
        add(UnifiedSearchTab.ALL)
        add(UnifiedSearchTab.POSTS)
        if (aiEnabled) add(UnifiedSearchTab.AI)
        if (dramaEnabled) add(UnifiedSearchTab.DRAMA)
        if (groupBuyEnabled) add(UnifiedSearchTab.DEAL)
        if (shopEnabled) add(UnifiedSearchTab.GOODS)
    }

    /**
     * These hold the last page that was applied for each paged category. A load-more requests page
     * + 1, and the counter only advances once a current response has been applied.
     */
    private var postPage = 1
    private var aiPage = 1
    private var groupBuyPage = 1
    private var goodsPage = 1

    // Bumped on every new request; responses whose seq no longer matches are stale and dropped.
    private var postSeq = 0
    private var aiSeq = 0
    private var dramaSeq = 0
    private var groupBuySeq = 0
    private var goodsSeq = 0
    private var allSeq = 0
    /**
     * This holds the tabs with first-page results for the current query, and every submit clears
     * it. ALL is never added, so ensureTabLoaded checks ALL by whether its preview lists are empty
     * instead.
     */
    private val loadedTabs = mutableSetOf<UnifiedSearchTab>()

    /**
     * History is loaded first so that addHistory prepends to the stored list rather than to an
     * empty one. A non-blank initial keyword is then searched at once on the default ALL tab.
     */
    init {
        _history.value = loadHistory()
        if (_query.value.isNotBlank()) {
            addHistory(_query.value)
            _searched.value = true
            loadCurrentTab(first = true)
        }
    }

    fun onInputChanged(text: String) { _input.value = text }

    /**
     * The keyword is trimmed and then cut to 30 characters, so "  hello " becomes "hello". A blank
     * result clears all results and bumps every sequence, so responses still in flight are
     * dropped, and searched stays false.
     */
    fun submit(keyword: String) {
        val target = keyword.trim().take(30)
        _input.value = target
        _query.value = target
        if (target.isBlank()) {
            postSeq++; aiSeq++; dramaSeq++; groupBuySeq++; goodsSeq++; allSeq++
            loadedTabs.clear()
            _searched.value = false
            _posts.value = emptyList(); _dramas.value = null; _dramaLoading.value = false; _aiRoles.value = emptyList()
            _deals.value = emptyList(); _stores.value = emptyList(); _goods.value = emptyList()
            _allPosts.value = emptyList(); _allRoles.value = emptyList(); _allDramas.value = emptyList()
            _allDeals.value = emptyList(); _allGoods.value = emptyList()
            return
        }
        // For a non-blank keyword, submit records it in history and invalidates in-flight
        // requests. It resets the pages to 1 and empties every list, then loads only the visible
        // tab; other tabs load when they are selected.
        addHistory(target)
        _searched.value = true
        loadedTabs.clear()
        postSeq++; aiSeq++; dramaSeq++; groupBuySeq++; goodsSeq++; allSeq++
        postPage = 1; aiPage = 1; groupBuyPage = 1; goodsPage = 1
        _postsLoading.value = false; _aiLoading.value = false; _groupBuyLoading.value = false; _goodsLoading.value = false; _allLoading.value = false
        _posts.value = emptyList(); _dramas.value = null; _dramaLoading.value = false; _aiRoles.value = emptyList()
        _deals.value = emptyList(); _stores.value = emptyList(); _goods.value = emptyList()
        _allPosts.value = emptyList(); _allRoles.value = emptyList(); _allDramas.value = emptyList()
        _allDeals.value = emptyList(); _allGoods.value = emptyList()
        loadCurrentTab(first = true)
    }

    /**
     * Hidden tabs and reselecting the current tab are ignored; otherwise the tab switches and its
     * results load if they are needed.
     */
    fun selectTab(target: UnifiedSearchTab) {
        if (target !in visibleTabs || _tab.value == target) return
        _tab.value = target
        ensureTabLoaded(target)
    }

    /**
     * This does nothing before a search or for a tab already in loadedTabs. ALL loads only when it
     * is idle and all five preview lists are empty, and DRAMA only when dramas is still null. A
     * failed first-page load of a paged tab never enters loadedTabs, so returning to that tab
     * tries again.
     */
    fun ensureTabLoaded(target: UnifiedSearchTab) {
        if (target !in visibleTabs || !_searched.value || _query.value.isBlank()) return
        if (target in loadedTabs) return
        when (target) {
            UnifiedSearchTab.ALL -> if (!_allLoading.value && _allPosts.value.isEmpty() && _allRoles.value.isEmpty() && _allDeals.value.isEmpty() && _allGoods.value.isEmpty() && _allDramas.value.isEmpty()) loadAll()
            UnifiedSearchTab.DRAMA -> if (_dramas.value == null && !_dramaLoading.value) loadDramas()
            UnifiedSearchTab.POSTS -> if (!_postsLoading.value) loadPosts(first = true)
            UnifiedSearchTab.AI -> if (!_aiLoading.value) loadAiRoles(first = true)
            UnifiedSearchTab.DEAL -> if (!_groupBuyLoading.value) loadGroupBuy(first = true)
            UnifiedSearchTab.GOODS -> if (!_goodsLoading.value) loadGoods(first = true)
        }
    }

    /**
     * The filter must be stored before loadPosts is called, because loadPosts reads the sort,
     * range and media values at call time and restarts from page one.
     */
    fun setPostSort(sort: PostSearchSort) {
        if (_postSort.value == sort) return
        _postSort.value = sort
        if (_searched.value && _query.value.isNotBlank()) loadPosts(first = true)
    }

    fun setPostRange(range: PostSearchRange) {
        if (_postRange.value == range) return
        _postRange.value = range
        if (_searched.value && _query.value.isNotBlank()) loadPosts(first = true)
    }

    fun setPostMedia(media: PostSearchMedia) {
        if (_postMedia.value == media) return
        _postMedia.value = media
        if (_searched.value && _query.value.isNotBlank()) loadPosts(first = true)
    }

    /**
     * Switching mode reloads from page one into the list for the new mode. The other mode's list
     * is left as it was, while the shared hasMore and page counter are overwritten.
     */
    fun setGroupBuyMode(mode: GroupBuySearchMode) {
        if (_groupBuyMode.value == mode) return
        _groupBuyMode.value = mode
        if (_searched.value && _query.value.isNotBlank()) loadGroupBuy(first = true)
    }

    /**
     * Every branch requests the first page. DRAMA, DEAL and GOODS are guarded by their flags here,
     * while the AI check is inside loadAiRoles.
     */
    private fun loadCurrentTab(first: Boolean) {
        when (_tab.value) {
            UnifiedSearchTab.ALL -> loadAll()
            UnifiedSearchTab.DRAMA -> if (dramaEnabled) loadDramas()
            UnifiedSearchTab.POSTS -> loadPosts(first = true)
            UnifiedSearchTab.AI -> loadAiRoles(first = true)
            UnifiedSearchTab.DEAL -> if (groupBuyEnabled) loadGroupBuy(first = true)
            UnifiedSearchTab.GOODS -> if (shopEnabled) loadGoods(first = true)
        }
    }

    /**
     * All categories share one seq, so a newer loadAll or submit discards every preview from this
     * run. The drama preview, capped at six items, runs in its own coroutine outside the
     * allLoading window, so allLoading does not cover its readiness wait of up to ten seconds.
     */
    private fun loadAll() {
        val seq = ++allSeq
        val target = _query.value
        if (dramaEnabled) {
            screenModelScope.launch {
                val result = searchDramas(target).take(6)
                if (seq == allSeq) _allDramas.value = result
            }
        } else {
            _allDramas.value = emptyList()
        }
        // coroutineScope suspends until every child launch has finished, so allLoading stays true
        // until the slowest category returns. Each child wraps its call in runCatching, so one
        // failure only leaves that preview empty. Posts use a page size of 20 and the others 15,
        // always page 1.
        screenModelScope.launch {
            try {
                _allLoading.value = true
                coroutineScope {
                    launch {
                        runCatching {
                            CircleApi.search(target, 1, POST_PAGE_SIZE, _postSort.value.key, _postRange.value.key, _postMedia.value.key)
                        }.onSuccess { (list, _) -> if (seq == allSeq) _allPosts.value = list }
                    }
                    if (aiEnabled) {
                        launch {
                            runCatching { AiRoleApi.getPlaza(1, AI_PAGE_SIZE, keyword = target) }
                                .onSuccess { (cards, _) -> if (seq == allSeq) _allRoles.value = cards }
                        }
                    }
                    if (groupBuyEnabled) {
                        launch {
                            runCatching {
                                GroupBuyApi.search(
                                    keyword = target,
                                    type = GroupBuySearchMode.DEAL.key,
                                    cityCode = effectiveCityCode,
                                    page = 1,
                                    pageSize = GROUPBUY_PAGE_SIZE,
                                )
                            }.onSuccess { result -> if (seq == allSeq) _allDeals.value = result.deals.list }
                        }
                    }
                    if (shopEnabled) {
                        launch {
                            runCatching {
                                ShopApi.getGoods(
                                    keyword = target,
                                    page = 1,
                                    pageSize = GOODS_PAGE_SIZE,
                                )
                            }.onSuccess { result -> if (seq == allSeq) _allGoods.value = result.list }
                        }
                    }
                }
            } finally {
                // Only the newest run clears the flag, so a stale run that finishes late cannot
                // mark a newer load as done.
                if (seq == allSeq) _allLoading.value = false
            }
        }
    }

    /**
     * Any failure other than cancellation sets dramas to an empty list instead of leaving it null.
     * Because ensureTabLoaded then sees a non-null value, the drama search is not retried until
     * the next submit.
     */
    private fun loadDramas() {
        if (!dramaEnabled) return
        val target = _query.value
        if (target.isBlank()) return
        val seq = ++dramaSeq
        screenModelScope.launch {
            try {
                _dramaLoading.value = true
                try {
                    val result = searchDramas(target)
                    if (seq == dramaSeq) {
                        _dramas.value = result
                        loadedTabs.add(UnifiedSearchTab.DRAMA)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 短剧搜索失败: ${error.message}")
                    if (seq == dramaSeq) _dramas.value = emptyList()
                }
            } finally {
                if (seq == dramaSeq) {
                    _dramaLoading.value = false
                }
            }
        }
    }

    /**
     * The bridge is initialized, then the state is awaited for up to 10000 ms until it becomes
     * Ready. On timeout withTimeoutOrNull returns null, and the result is an empty list; a failing
     * cache search also gives an empty list.
     */
    private suspend fun searchDramas(keyword: String): List<DramaItem> {
        ShortDramaBridge.initIfNeeded()
        val ready = withTimeoutOrNull(10000L) {
            ShortDramaBridge.state.first { it == ShortDramaState.Ready }
        }
        if (ready != ShortDramaState.Ready) return emptyList()
        return runCatching { ShortDramaCache.search(keyword) }.getOrDefault(emptyList())
    }

    /**
     * A load-more runs only when the tab is idle and hasMore is true. The page is aiPage + 1:
     * after pages 1 and 2 are applied aiPage is 2, so the next request asks for page 3. A first
     * page replaces the list and later pages are appended.
     */
    private fun loadAiRoles(first: Boolean) {
        if (!aiEnabled) return
        if (!first && (_aiLoading.value || !_aiHasMore.value)) return
        val seq = ++aiSeq
        val target = _query.value
        val page = if (first) 1 else aiPage + 1
        screenModelScope.launch {
            try {
                _aiLoading.value = true
                try {
                    val (cards, hasMore) = AiRoleApi.getPlaza(page, AI_PAGE_SIZE, keyword = target)
                    // Returning from launch still runs the finally block, but its sequence check
                    // fails there too, so a newer request's loading flag is left alone.
                    if (seq != aiSeq) return@launch
                    _aiRoles.value = if (first) cards else _aiRoles.value + cards
                    _aiHasMore.value = hasMore
                    aiPage = page
                    if (first) {
                        loadedTabs.add(UnifiedSearchTab.AI)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 语聊搜索失败: ${error.message}")
                }
            } finally {
                if (seq == aiSeq) {
                    _aiLoading.value = false
                }
            }
        }
    }

    /**
     * The filter keys are captured before launching so each response matches the filters it was
     * requested with. Any later call bumps postSeq, and this response is then discarded.
     */
    private fun loadPosts(first: Boolean) {
        if (!first && (_postsLoading.value || !_postsHasMore.value)) return
        val seq = ++postSeq
        val target = _query.value
        val page = if (first) 1 else postPage + 1
        val sort = _postSort.value.key
        val range = _postRange.value.key
        val media = _postMedia.value.key
        screenModelScope.launch {
            try {
                _postsLoading.value = true
                try {
                    val (list, hasMore) = CircleApi.search(target, page, POST_PAGE_SIZE, sort, range, media)
                    if (seq != postSeq) return@launch
                    _posts.value = if (first) list else _posts.value + list
                    _postsHasMore.value = hasMore
                    postPage = page
                    if (first) {
                        loadedTabs.add(UnifiedSearchTab.POSTS)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 动态搜索失败: ${error.message}")
                }
            } finally {
                if (seq == postSeq) {
                    _postsLoading.value = false
                }
            }
        }
    }

    /**
     * DEAL and STORE modes share one page counter, one hasMore flag and one seq. The mode captured
     * at call time decides which list the response fills, and the DEAL tab is marked loaded
     * whichever mode produced the first page.
     */
    private fun loadGroupBuy(first: Boolean) {
        if (!first && (_groupBuyLoading.value || !_groupBuyHasMore.value)) return
        val seq = ++groupBuySeq
        val target = _query.value
        val mode = _groupBuyMode.value
        val page = if (first) 1 else groupBuyPage + 1
        screenModelScope.launch {
            try {
                _groupBuyLoading.value = true
                try {
                    val result = GroupBuyApi.search(
                        keyword = target,
                        type = mode.key,
                        cityCode = effectiveCityCode,
                        page = page,
                        pageSize = GROUPBUY_PAGE_SIZE,
                    )
                    if (seq != groupBuySeq) return@launch
                    if (mode == GroupBuySearchMode.DEAL) {
                        _deals.value = if (first) result.deals.list else _deals.value + result.deals.list
                        _groupBuyHasMore.value = result.deals.hasMore
                    } else {
                        _stores.value = if (first) result.stores.list else _stores.value + result.stores.list
                        _groupBuyHasMore.value = result.stores.hasMore
                    }
                    groupBuyPage = page
                    if (first) loadedTabs.add(UnifiedSearchTab.DEAL)
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 团购搜索失败: ${error.message}")
                }
            } finally {
                if (seq == groupBuySeq) _groupBuyLoading.value = false
            }
        }
    }

    private fun loadGoods(first: Boolean) {
        if (!first && (_goodsLoading.value || !_goodsHasMore.value)) return
        val seq = ++goodsSeq
        val target = _query.value
        val page = if (first) 1 else goodsPage + 1
        screenModelScope.launch {
            try {
                _goodsLoading.value = true
                try {
                    val result = ShopApi.getGoods(
                        keyword = target,
                        page = page,
                        pageSize = GOODS_PAGE_SIZE,
                    )
                    if (seq != goodsSeq) return@launch
                    _goods.value = if (first) result.list else _goods.value + result.list
                    // hasMore is worked out from the totals. With page 2, pageSize 15 and total
                    // 40, 30 < 40 gives true; with page 3, 45 < 40 gives false.
                    _goodsHasMore.value = result.page * result.pageSize < result.total
                    goodsPage = page
                    if (first) loadedTabs.add(UnifiedSearchTab.GOODS)
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 商品搜索失败: ${error.message}")
                }
            } finally {
                if (seq == goodsSeq) _goodsLoading.value = false
            }
        }
    }

    /**
     * Only the four paged tabs take more pages; ALL and DRAMA fetch a single result set.
     */
    fun loadMore() {
        if (!_searched.value || _query.value.isBlank()) return
        when (_tab.value) {
            UnifiedSearchTab.POSTS -> loadPosts(first = false)
            UnifiedSearchTab.AI -> loadAiRoles(first = false)
            UnifiedSearchTab.DEAL -> if (groupBuyEnabled) loadGroupBuy(first = false)
            UnifiedSearchTab.GOODS -> if (shopEnabled) loadGoods(first = false)
            else -> Unit
        }
    }

    /**
     * The stored JSON is decoded, then entries are trimmed, blanks dropped and duplicates removed
     * keeping the first occurrence, and the list is capped at ten. A blank stored value gives an
     * empty list, and so does any decoding error.
     */
    private fun loadHistory(): List<String> {
        return runCatching {
            SettingsManager.get("unified_search_history_v1", "")
                .takeIf { it.isNotBlank() }
                ?.let { historyJson.decodeFromString(historySerializer, it) }
                ?.map { it.trim() }
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?.take(HISTORY_LIMIT)
                .orEmpty()
        }.getOrElse { error ->
            if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 搜索历史读取失败: ${error.message}")
            emptyList()
        }
    }

    /**
     * The whole list is rewritten on every change. A write failure is only logged in debug builds,
     * and the in-memory history keeps the new value.
     */
    private fun persistHistory(list: List<String>) {
        runCatching {
            SettingsManager.put(
                "unified_search_history_v1",
                historyJson.encodeToString(historySerializer, list),
            )
        }.onFailure { error ->
            if (AppConfig.App.debug) println("🟡 [UnifiedSearch] 搜索历史写入失败: ${error.message}")
        }
    }

    /**
     * The keyword moves to the front and any earlier exact match is removed, then the list is
     * capped at ten; adding b to [a, b, c] gives [b, a, c]. Matching is exact and case-sensitive.
     */
    private fun addHistory(keyword: String) {
        val next = (listOf(keyword) + _history.value.filterNot { it == keyword })
            .take(HISTORY_LIMIT)
        _history.value = next
        persistHistory(next)
    }

    /**
     * Every exact match is removed and the shortened list is persisted at once.
     */
    fun removeHistory(keyword: String) {
        val next = _history.value.filterNot { it == keyword }
        _history.value = next
        persistHistory(next)
    }

    fun clearHistory() {
        _history.value = emptyList()
        persistHistory(emptyList())
    }
}
