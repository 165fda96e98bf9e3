/*
 * Holds the favorites screen state: a normal list and a paged group-buy list, plus the selected
 * type, search query and loading flags, each exposed as a read-only StateFlow over a private
 * mutable one. selectType and loadList route to one of three loaders by type: null for all, the
 * group-buy string, or any other normal type. Loaders and selectType bump listRequestSeq, and
 * results are written only while that number is unchanged, so late responses from an earlier tab
 * are dropped. Deletes update the local list and post FavoriteChanged, the event init listens for
 * to reload.
 */
package com.telravo.app.features.profile.favorites

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FavoriteApi
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.FavoriteItem
import com.telravo.app.api.model.FavoriteType
import com.telravo.app.api.model.GroupBuyFavoriteItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Type string of the group-buy tab; loadList, selectType and loadMoreGroupBuy compare selectedType
 * against this same literal.
 */
internal const val GROUP_BUY_TYPE = "groupbuy"

class FavoritesScreenModel : ScreenModel {

    private val _items = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val items: StateFlow<List<FavoriteItem>> = _items.asStateFlow()

    /**
     * null means the all tab, which loads normal and group-buy favorites together.
     */
    private val _selectedType = MutableStateFlow<String?>(null)
    val selectedType: StateFlow<String?> = _selectedType.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Generation number of list loads. Example: loadNormalList captures 5, then a tab switch
     * raises it to 6 and the new loader to 7. The response tagged 5 is discarded and does not
     * clear the loading flags.
     */
    private var listRequestSeq = 0

    private val _groupBuyItems = MutableStateFlow<List<GroupBuyFavoriteItem>>(emptyList())
    val groupBuyItems: StateFlow<List<GroupBuyFavoriteItem>> = _groupBuyItems.asStateFlow()

    private val _groupBuyLoadingMore = MutableStateFlow(false)
    val groupBuyLoadingMore: StateFlow<Boolean> = _groupBuyLoadingMore.asStateFlow()

    private val _groupBuyHasMore = MutableStateFlow(false)
    val groupBuyHasMore: StateFlow<Boolean> = _groupBuyHasMore.asStateFlow()

    /**
     * Becomes true only when a current all-tab or group-buy first-page load finishes, whether or
     * not it succeeds; selectType resets it to false.
     */
    private val _groupBuyLoaded = MutableStateFlow(false)
    val groupBuyLoaded: StateFlow<Boolean> = _groupBuyLoaded.asStateFlow()

    /**
     * Last group-buy page applied to _groupBuyItems; loadMoreGroupBuy requests the one after it.
     */
    private var groupBuyPage = 1

    init {
        loadList()
        // 订阅收藏变化事件，刷新列表
        screenModelScope.launch {
            // Any FavoriteChanged event reloads the current tab; deleteItem and deleteGroupBuyItem
            // post this event after a successful delete.
            AppEventBus.events.collect { event ->
                if (event is AppEvent.FavoriteChanged) {
                    loadList()
                }
            }
        }
    }

    /** 加载收藏列表（type=null 加载全部） */
    fun loadList() {
        // Unlike selectType, this keeps the current lists in place while the reload runs.
        when (selectedType.value) {
            "groupbuy" -> loadGroupBuyFirstPage()
            null -> loadAllFirstPage()
            else -> loadNormalList()
        }
    }

    private fun loadNormalList() {
        val requestSeq = ++listRequestSeq
        val currentType = selectedType.value
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val list = FavoriteApi.getList(currentType)
                if (requestSeq != listRequestSeq) return@launch
                _items.value = list
                if (AppConfig.App.debug) println("🟢 [$TAG] 加载收藏列表成功: ${list.size} 条")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载收藏列表失败: ${e.message}")
            } finally {
                // Only the current request may clear isLoading; a stale one finishing late must
                // not clear the flag set by a newer request.
                if (requestSeq == listRequestSeq) _isLoading.value = false
            }
        }
    }

    private fun loadAllFirstPage() {
        val requestSeq = ++listRequestSeq
        // Group-buy paging is off in the all tab, so any pending load-more state is cleared.
        _groupBuyLoadingMore.value = false
        screenModelScope.launch {
            _isLoading.value = true
            try {
                // Both requests run in parallel. loadSafely turns their failures into Result
                // values, so one failing request cancels neither the other nor the enclosing
                // launch.
                val normalDeferred = async {
                    loadSafely { FavoriteApi.getList(null) }
                }
                val groupBuyDeferred = async {
                    loadSafely {
                        GroupBuyApi.getFavorites(page = 1, pageSize = GROUP_BUY_PAGE_SIZE, showError = false)
                    }
                }

                val normalResult = normalDeferred.await()
                val groupBuyResult = groupBuyDeferred.await()

                // Besides the sequence check, the all tab must still be selected.
                if (requestSeq != listRequestSeq || selectedType.value != null) return@launch

                // The two results are applied independently: a failed normal request leaves _items
                // unchanged while group-buy items still update.
                normalResult.fold(
                    onSuccess = { list ->
                        _items.value = list
                        if (AppConfig.App.debug) println("🟢 [$TAG] 加载收藏列表成功: ${list.size} 条")
                    },
                    onFailure = { e ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 加载收藏列表失败: ${e.message}")
                    }
                )
                // Only the first page is shown in the all tab, so hasMore is forced false whatever
                // the server returns.
                groupBuyResult.fold(
                    onSuccess = { result ->
                        groupBuyPage = 1
                        _groupBuyItems.value = result.list
                        _groupBuyHasMore.value = false
                        if (AppConfig.App.debug) {
                            println("🟢 [$TAG] 加载团购收藏成功（全部 tab）: ${result.list.size} 条 / 共 ${result.total}")
                        }
                    },
                    onFailure = { e ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 加载团购收藏失败: ${e.message}")
                    }
                )
            } finally {
                // Set even when both requests failed, marking that a load attempt finished.
                if (requestSeq == listRequestSeq) {
                    _isLoading.value = false
                    _groupBuyLoaded.value = true
                }
            }
        }
    }

    /** 执行请求，普通异常转为失败结果，取消异常继续抛出 */
    private suspend fun <T> loadSafely(block: suspend () -> T): Result<T> {
        // The CancellationException catch must precede the Exception catch because it is a
        // subclass. It is the type kotlinx.coroutines uses for cancellation on the JVM, so
        // rethrowing it lets cancellation reach the caller.
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun loadGroupBuyFirstPage() {
        val requestSeq = ++listRequestSeq
        _groupBuyLoadingMore.value = false
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val result = GroupBuyApi.getFavorites(page = 1, pageSize = GROUP_BUY_PAGE_SIZE, showError = false)
                // Applied only if no newer load started and the group-buy tab is still selected.
                if (requestSeq == listRequestSeq && selectedType.value == "groupbuy") {
                    groupBuyPage = 1
                    _groupBuyItems.value = result.list
                    // Here paging follows the server's hasMore, unlike in the all tab.
                    _groupBuyHasMore.value = result.hasMore
                    if (AppConfig.App.debug) println("🟢 [$TAG] 加载团购收藏成功: ${result.list.size} 条 / 共 ${result.total}")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载团购收藏失败: ${e.message}")
            } finally {
                if (requestSeq == listRequestSeq) {
                    _isLoading.value = false
                    _groupBuyLoaded.value = true
                }
            }
        }
    }

    /** 切换类型（null 表示全部） */
    fun selectType(type: String?) {
        // Selecting the current tab again does nothing and does not reload.
        if (_selectedType.value == type) return
        _selectedType.value = type
        // Invalidates any in-flight load before the flags are reset; the loader called below
        // increments again for its own request.
        listRequestSeq++
        _isLoading.value = false
        _groupBuyLoadingMore.value = false

        // Each branch empties the lists first so the previous tab's entries do not show while the
        // new tab loads.
        if (type == "groupbuy") {
            _items.value = emptyList()
            groupBuyPage = 1
            _groupBuyItems.value = emptyList()
            _groupBuyHasMore.value = false
            _groupBuyLoaded.value = false
            loadGroupBuyFirstPage()
            return
        }

        _groupBuyItems.value = emptyList()
        _groupBuyHasMore.value = false
        _groupBuyLoaded.value = false
        groupBuyPage = 1

        if (type == null) {
            _items.value = emptyList()
            loadAllFirstPage()
            return
        }

        _items.value = emptyList()
        loadNormalList()
    }

    /** 团购收藏加载更多 */
    fun loadMoreGroupBuy() {
        // Runs only in the group-buy tab, with no first-page load or other load-more in flight,
        // and only while the server reported more pages.
        if (selectedType.value != "groupbuy" || _isLoading.value || _groupBuyLoadingMore.value || !_groupBuyHasMore.value) return
        // Reads the sequence without incrementing, so a tab switch or reload during this request
        // discards its page.
        val requestSeq = listRequestSeq
        // Example: with page 2 applied this requests page 3. groupBuyPage moves to 3 only on
        // success, so a failed page is requested again on the next call.
        val nextPage = groupBuyPage + 1
        _groupBuyLoadingMore.value = true
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.getFavorites(page = nextPage, pageSize = GROUP_BUY_PAGE_SIZE, showError = false)
                if (requestSeq == listRequestSeq && selectedType.value == "groupbuy") {
                    groupBuyPage = nextPage
                    // distinctBy keeps the first item for each (targetType, targetId), so an item
                    // that also comes back on a later page is shown once.
                    _groupBuyItems.update { current ->
                        (current + result.list).distinctBy { it.targetType to it.targetId }
                    }
                    _groupBuyHasMore.value = result.hasMore
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载更多团购收藏失败: ${e.message}")
            } finally {
                if (requestSeq == listRequestSeq) _groupBuyLoadingMore.value = false
            }
        }
    }

    /** 搜索关键词变化 */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /** 按关键词过滤后的列表 */
    fun filteredItems(): List<FavoriteItem> {
        val list = _items.value
        // The query is trimmed, so whitespace-only input returns the full list. Matching is a
        // case-insensitive substring test on title, content or desc; for example, "  Tea " matches
        // the title "green tea".
        val q = _searchQuery.value.trim()
        if (q.isEmpty()) return list
        return list.filter {
            it.title.contains(q, ignoreCase = true) ||
                it.content.contains(q, ignoreCase = true) ||
                it.desc.contains(q, ignoreCase = true)
        }
    }

    /** 按关键词过滤后的团购列表 */
    fun filteredGroupBuyItems(): List<GroupBuyFavoriteItem> {
        val list = _groupBuyItems.value
        val q = _searchQuery.value.trim()
        if (q.isEmpty()) return list
        return list.filter {
            val deal = it.deal
            val store = it.store
            // A null deal or store, or a null field, counts as no match, since only a true result
            // passes the == true test.
            deal?.title?.contains(q, ignoreCase = true) == true ||
                deal?.storeName?.contains(q, ignoreCase = true) == true ||
                store?.name?.contains(q, ignoreCase = true) == true ||
                store?.address?.contains(q, ignoreCase = true) == true
        }
    }

    /** 格式化时间 createTime */
    fun formatTime(createTime: String): String {
        if (createTime.isBlank()) return ""
        return try {
            // Keeps the date part plus HH:mm and cuts any + or - offset. Example:
            // "yyyy-MM-ddT13:45:30-05:00" gives "yyyy-MM-dd 13:45". Input without a T keeps its
            // first 16 characters.
            val parts = createTime.split("T")
            if (parts.size >= 2) {
                "${parts[0]} ${parts[1].substringBefore("+").substringBefore("-").take(5)}"
            } else {
                createTime.take(16)
            }
        } catch (_: Exception) {
            createTime.take(16)
        }
    }

    /** 删除收藏 */
    fun deleteItem(item: FavoriteItem, onResult: (Boolean) -> Unit = {}) {
        screenModelScope.launch {
            try {
                // The item leaves _items only after the server reports success, so a failed delete
                // keeps it listed.
                val resp = FavoriteApi.delete(item.id)
                if (resp.isSuccess) {
                    _items.update { current -> current.filter { it.id != item.id } }
                    AppToast.show("已删除")
                    AppEventBus.post(AppEvent.FavoriteChanged)
                    if (AppConfig.App.debug) println("🟢 [$TAG] 删除收藏成功: id=${item.id}")
                    onResult(true)
                } else {
                    // Shows the server message, or a default when it is blank; the exception path
                    // below reports false without a toast.
                    AppToast.show(resp.msg.ifBlank { "删除失败" })
                    onResult(false)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 删除收藏失败: ${e.message}")
                onResult(false)
            }
        }
    }

    /** 删除团购收藏 */
    fun deleteGroupBuyItem(item: GroupBuyFavoriteItem, onResult: (Boolean) -> Unit = {}) {
        screenModelScope.launch {
            try {
                // A false result reports failure without a toast, unlike deleteItem.
                val removed = GroupBuyApi.removeFavorite(item.targetType, item.targetId)
                if (removed) {
                    // Removal matches on targetType and targetId, the same pair used for group-buy
                    // keys and load-more deduplication.
                    _groupBuyItems.update { current ->
                        current.filterNot {
                            it.targetType == item.targetType && it.targetId == item.targetId
                        }
                    }
                    AppToast.show("已删除")
                    AppEventBus.post(AppEvent.FavoriteChanged)
                    if (AppConfig.App.debug) println("🟢 [$TAG] 删除团购收藏成功: ${item.targetType}/${item.targetId}")
                    onResult(true)
                } else {
                    onResult(false)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 删除团购收藏失败: ${e.message}")
                onResult(false)
            }
        }
    }

    /** 根据类型返回中文名 */
    fun typeLabel(type: String): String = when (FavoriteType.fromValue(type)) {
        // The when has no else branch, so it compiles only while these six cases cover every
        // FavoriteType that fromValue returns; a new type needs a label here.
        FavoriteType.TEXT -> "文字"
        FavoriteType.VOICE -> "语音"
        FavoriteType.IMAGE -> "图片"
        FavoriteType.VIDEO -> "视频"
        FavoriteType.LINK -> "链接"
        FavoriteType.CIRCLE -> "动态"
    }

    companion object {
        /**
         * Page size sent with every group-buy request, first page and load-more alike.
         */
        private const val GROUP_BUY_PAGE_SIZE = 15
        private const val TAG = "FavoritesSM"
    }
}
