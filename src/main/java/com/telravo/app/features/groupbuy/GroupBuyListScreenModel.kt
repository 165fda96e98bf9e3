/*
 * Holds the state of a group-buy list screen that runs in one of two modes, chosen once in init. A
 * non-blank keyword loads deal cards; otherwise the model loads the category tree and a store
 * list. Each list is exposed as a read-only StateFlow over a mutable one. Public actions update
 * sort or filter flows, reset the paging flags, then call reload or reloadStores, which launch
 * requests in screenModelScope. Deals and stores each keep their own page number and request
 * sequence, and a response is applied only while its sequence still equals the latest one.
 * Coordinates are fetched at most once through ensureLocation and reused by every later request.
 */
package com.telravo.app.features.groupbuy
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyCategory
import com.telravo.app.api.model.GroupBuyCategoryGradient
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.api.model.GroupBuyStoreArea
import com.telravo.app.api.model.GroupBuyStoreTag
import com.telravo.app.core.config.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Store sort choices in display order. Each key is what selectStoreSort stores and what
 * reloadStores sends as sort. Only the first and third keys come from GroupBuySort.
 */
val GROUP_BUY_STORE_SORT_OPTIONS = listOf(
    GroupBuyStoreSortOption(GroupBuySort.DEFAULT.key, "综合排序"),
    GroupBuyStoreSortOption("rating", "好评优先"),
    GroupBuyStoreSortOption(GroupBuySort.DISTANCE.key, "距离优先"),
    GroupBuyStoreSortOption("price_asc", "低价优先"),
    GroupBuyStoreSortOption("price_desc", "高价优先"),
)

/**
 * Store distance choices in meters. 0 means no limit, and any positive value makes
 * applyStoreNearby fetch coordinates before reloading.
 */
val GROUP_BUY_STORE_DISTANCE_OPTIONS = listOf(
    GroupBuyDistanceOption(0, "附近"),
    GroupBuyDistanceOption(500, "500m"),
    GroupBuyDistanceOption(1000, "1km"),
    GroupBuyDistanceOption(3000, "3km"),
    GroupBuyDistanceOption(5000, "5km"),
)

/**
 * 团购分类列表页。
 *
 * - [keyword] 非空：加载团购列表（[GroupBuyApi.getDeals]），支持排序、筛选、刷新与翻页。
 * - [keyword] 为空：按 [initialCategoryId] 加载门店列表（[GroupBuyApi.getStores]），
 *   并拉取分类树解析出顶级分类、子分类列表与当前选中的子分类。
 *
 * 团购与门店各自维护分页页码和请求序号，序号不一致的回包直接丢弃。
 */
class GroupBuyListScreenModel(
    private val initialCategoryId: String,
    private val keyword: String,
    private val cityCode: String,
    /** 页头标题的初始值；分类树解析出顶级分类且名称非空时被覆盖。 */
    initialTitle: String = "",
) : ScreenModel {

    // 团购列表。
    internal val _deals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    // Replaced whole by reload and appended to by loadMore. Sort and filter changes empty it
    // first, so old cards are not shown under the new order.
    val deals: StateFlow<List<GroupBuyDealCard>> = _deals.asStateFlow()

    // 当前团购排序 key。
    private val _sortKey = MutableStateFlow(GroupBuySort.DEFAULT.key)
    val sortKey: StateFlow<String> = _sortKey.asStateFlow()
    // 当前生效的团购筛选（分类 / 距离 / 价格 / 类型）。
    internal val _filters = MutableStateFlow(GroupBuyListFilters(categoryId = initialCategoryId))
    // Starts with the entry category id, which reload and loadMore send as categoryId.
    val filters: StateFlow<GroupBuyListFilters> = _filters.asStateFlow()
    // 完整分类树。
    private val _categories = MutableStateFlow<List<GroupBuyCategory>>(emptyList())
    val categories: StateFlow<List<GroupBuyCategory>> = _categories.asStateFlow()

    // 一次性提示（如「未获取到位置」），UI 消费后置空。
    internal val _notice = MutableStateFlow("")
    // Empty string means there is nothing to show. selectSort sets it when distance sorting has no
    // coordinates, and consumeNotice clears it.
    val notice: StateFlow<String> = _notice.asStateFlow()

    // True from a first-page request until the matching reload finishes. loadMore and refresh
    // refuse to start while it is set.
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    // Taken from the last applied page's hasMore and set false on an empty page. loadMore does
    // nothing while it is false.
    internal val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    // Set when the latest reload finishes, whether it succeeded or failed, so the UI can tell "not
    // loaded yet" from "empty".
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    // 门店列表，与团购列表独立加载 / 刷新 / 翻页。
    private val _stores = MutableStateFlow<List<GroupBuyStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyStore>> = _stores.asStateFlow()
    // 门店加载状态；storeError 标记最近一次首页加载失败，空态据此区分「暂无」与「加载失败」。
    private val _storeLoading = MutableStateFlow(false)
    val storeLoading: StateFlow<Boolean> = _storeLoading.asStateFlow()
    private val _storeRefreshing = MutableStateFlow(false)
    val storeRefreshing: StateFlow<Boolean> = _storeRefreshing.asStateFlow()
    private val _storeLoadingMore = MutableStateFlow(false)
    val storeLoadingMore: StateFlow<Boolean> = _storeLoadingMore.asStateFlow()
    private val _storeHasMore = MutableStateFlow(false)
    val storeHasMore: StateFlow<Boolean> = _storeHasMore.asStateFlow()
    private val _storeLoaded = MutableStateFlow(false)
    val storeLoaded: StateFlow<Boolean> = _storeLoaded.asStateFlow()
    private val _storeError = MutableStateFlow(false)
    val storeError: StateFlow<Boolean> = _storeError.asStateFlow()

    /** 当前顶级分类下的子分类列表；未解析到时为空。 */
    private val _subCategories = MutableStateFlow<List<GroupBuyCategory>>(emptyList())
    val subCategories: StateFlow<List<GroupBuyCategory>> = _subCategories.asStateFlow()

    /** 页头标题：初始为 [initialTitle]，分类树解析出顶级分类且名称非空时覆盖（见 [applyTopCategory]）。 */
    private val _categoryTitle = MutableStateFlow(initialTitle)
    val categoryTitle: StateFlow<String> = _categoryTitle.asStateFlow()

    /** 当前顶级分类的背景渐变；解析前或未找到顶级分类时为 null。 */
    private val _categoryGradient = MutableStateFlow<GroupBuyCategoryGradient?>(null)
    val categoryGradient: StateFlow<GroupBuyCategoryGradient?> = _categoryGradient.asStateFlow()

    /** 当前选中的子分类 id；空串 = 全部。 */
    private val _selectedSubCategoryId = MutableStateFlow("")
    val selectedSubCategoryId: StateFlow<String> = _selectedSubCategoryId.asStateFlow()

    // 门店筛选条件
    internal val _storeSort = MutableStateFlow(GroupBuySort.DEFAULT.key)  // 排序 key
    val storeSort: StateFlow<String> = _storeSort.asStateFlow()
    internal val _storeDistance = MutableStateFlow(0)    // 距离（米，0=不限）
    val storeDistance: StateFlow<Int> = _storeDistance.asStateFlow()
    internal val _storeDistrict = MutableStateFlow("")   // 范围（""=不限）
    val storeDistrict: StateFlow<String> = _storeDistrict.asStateFlow()
    private val _storeAreas = MutableStateFlow<List<GroupBuyStoreArea>>(emptyList())  // 可选范围
    val storeAreas: StateFlow<List<GroupBuyStoreArea>> = _storeAreas.asStateFlow()
    private val _storeTags = MutableStateFlow<List<GroupBuyStoreTag>>(emptyList())    // 可选标签
    val storeTags: StateFlow<List<GroupBuyStoreTag>> = _storeTags.asStateFlow()
    // 门店其余筛选（价格 / 优惠 / 营业中 / 标签）。
    internal val _storeFilters = MutableStateFlow(GroupBuyStoreFilters())
    val storeFilters: StateFlow<GroupBuyStoreFilters> = _storeFilters.asStateFlow()

    // Last deal page applied. It is reset to 1 on every first-page load and advanced only after
    // loadMore appends a non-empty page.
    internal var page = 1
    // Bumped only by reload. loadMore captures it without bumping, so a reload started in the
    // meantime makes the loadMore response stale.
    private var requestSeq = 0
    // Set before the first lookup, so the location is requested at most once per model even if the
    // lookup yields nothing.
    private var locationRequested = false
    // Null until ensureLocation obtains a location. Both request paths send it as lat, null when
    // unknown.
    internal var latitude: Double? = null
    internal var longitude: Double? = null
    // 门店取数用的父级分类 id，由 [resolveCategoryTree] 解析。空串 = 未解析。
    private var parentCategoryId = ""

    // 门店分页页码与请求序号，与团购的 [page] / [requestSeq] 分开。
    private var storePage = 1
    // Bumped by resetStoresForReload, loadStoresFirstPage, refreshStores and reloadStores, so one
    // reload may raise it twice. Only equality with the latest value matters.
    private var storeRequestSeq = 0
    // 门店范围 / 标签是否已请求（懒加载，只请求一次）。
    private var areasRequested = false
    private var tagsRequested = false

    // 分类树是否已请求。
    private var categoriesRequested = false

    // The keyword decides the mode once. The other mode's flows stay at their defaults unless its
    // functions are called.
    init {
        if (keyword.isNotBlank()) {
            // 搜索入口：加载团购列表。
            loadFirstPage()
        } else {
            // 分类入口：拉分类树并加载门店首页。
            ensureCategoriesLoaded()
            // Can run before the tree arrives. In that case effectiveStoreCategoryId falls back to
            // initialCategoryId for this request.
            loadStoresFirstPage()
        }
    }

    /** 选团购排序：排序变化时清空并重拉第一页。
     *  「价格」再次点击在 price_asc ↔ price_desc 间翻转；选「距离」先取定位，取不到则只提示不切换。 */
    fun selectSort(key: String) {
        // Distance sort needs coordinates, so it takes a suspending path. The list is cleared only
        // once a location is known.
        if (key == GroupBuySort.DISTANCE.key) {
            // Already sorted by distance, so there is no reload and no new notice.
            if (_sortKey.value == GroupBuySort.DISTANCE.key) return
            screenModelScope.launch {
                ensureLocation()
                if (latitude != null && longitude != null) {
                    _sortKey.value = key
                    _deals.value = emptyList<GroupBuyDealCard>()
                    _hasMore.value = false
                    _isLoading.value = true
                    page = 1
                    reload()
                } else {
                    // The sort stays as it was, so the current list and its order remain on
                    // screen.
                    _notice.value = "未获取到位置，无法按距离排序"
                }
            }
            // Keeps the distance key out of the price and plain-key path below.
            return
        }
        // 价格两态：当前为升序则切降序，否则切升序
        val target = if (key == "price_asc" || key == "price_desc") {
            if (_sortKey.value == "price_asc") "price_desc"
            else "price_asc"
        } else key
        // Same key as now, so the reload is skipped and the list is kept.
        if (target == _sortKey.value) return
        _sortKey.value = target
        // Cleared before reload so the old order is not shown while the new one loads.
        _deals.value = emptyList<GroupBuyDealCard>()
        _hasMore.value = false
        _isLoading.value = true
        page = 1
        reload()
    }

    /** 应用团购筛选：替换 [_filters]，清空并重拉第一页。 */
    fun applyFilters(next: GroupBuyListFilters) {
        // Runs in a coroutine because ensureLocation suspends. It replaces the filters and reloads
        // even when next equals the current filters or no location was obtained.
        screenModelScope.launch {
            if (next.distanceMeters > 0) ensureLocation()
            _filters.value = next
            page = 1
            _deals.value = emptyList<GroupBuyDealCard>()
            _hasMore.value = false
            _isLoading.value = true
            reload()
        }
    }

    /** 拉取分类树（只请求一次），回来后解析入口分类（见 [resolveCategoryTree]）。 */
    fun ensureCategoriesLoaded() {
        // The flag is set before launching, so repeated calls during the request do not fetch the
        // tree again.
        if (categoriesRequested) return
        categoriesRequested = true
        screenModelScope.launch {
            val tree = GroupBuyApi.getCategories(cityCode, false).list
            // Stored before resolving, so the full tree is available even when the entry id is not
            // found.
            _categories.value = tree
            resolveCategoryTree(tree)
        }
    }

    /** 用顶级分类节点更新页头标题与背景渐变。 */
    private fun applyTopCategory(top: GroupBuyCategory?) {
        // A null node only comes from the final not-found branch of resolveCategoryTree. Otherwise
        // the gradient is always taken from the node.
        if (top == null) {
            // 未找到顶级分类：清空渐变，标题保持不变。
            _categoryGradient.value = null
            return
        }
        // 节点名为空时不覆盖传入的标题
        if (top.name.isNotBlank()) _categoryTitle.value = top.name
        _categoryGradient.value = top.bgGradient
    }

    /**
     * 把入口分类 [initialCategoryId] 解析成「父级分类 + 子分类列表 + 选中子分类」：
     * - 入口节点在列表中且有子分类 → 入口即父级，不选中子分类；
     * - 入口节点无子分类但有 parentId 且能找到父节点 → 父节点为父级，选中入口；
     * - 否则入口节点自身为父级，子分类列表为空；
     * - 入口不在列表中 → 在各节点的 children 中查找，找到则该节点为父级并选中入口；
     * - 仍找不到 → 父级 id 取入口 id，子分类为空。
     */
    private fun resolveCategoryTree(tree: List<GroupBuyCategory>) {
        // A blank entry resolves everything to empty, so effectiveStoreCategoryId yields an empty
        // id. Title and gradient are left untouched.
        if (initialCategoryId.isBlank()) {
            parentCategoryId = ""; _subCategories.value = emptyList(); _selectedSubCategoryId.value = ""
            return
        }
        // Only the top-level list is searched here; nested children are searched further down.
        val category = tree.find { it.id == initialCategoryId }
        if (category != null) {
            val children = childrenOf(tree, category)
            // Example: entry A with children [B, C] gives parent A, sub list [B, C] and nothing
            // selected, which shows all.
            if (children.isNotEmpty()) {
                parentCategoryId = category.id; _subCategories.value = children; _selectedSubCategoryId.value = ""
                applyTopCategory(category); return
            }
            // A leaf B whose parentId A is in the list gives parent A, A's children as the sub
            // list, and B selected.
            if (category.parentId.isNotBlank()) {
                val parent = tree.find { it.id == category.parentId }
                if (parent != null) {
                    parentCategoryId = parent.id
                    _subCategories.value = childrenOf(tree, parent)
                    _selectedSubCategoryId.value = category.id
                    applyTopCategory(parent)
                    return
                }
            }
            // A leaf with no findable parent acts as its own parent, with no sub list.
            parentCategoryId = category.id
            _subCategories.value = emptyList()
            _selectedSubCategoryId.value = ""
            applyTopCategory(category); return
        }
        // 入口 id 在某节点的嵌套 children 中
        for (p in tree) {
            val child = p.children.find { it.id == initialCategoryId }
            if (child != null) {
                parentCategoryId = p.id
                _subCategories.value = childrenOf(tree, p)
                _selectedSubCategoryId.value = child.id
                applyTopCategory(p); return
            }
        }
        // 找不到入口：原样保留
        parentCategoryId = initialCategoryId; _subCategories.value = emptyList()
        _selectedSubCategoryId.value = ""; applyTopCategory(null)
    }

    /** 子分类：优先用嵌套 children，为空时按 parentId 从列表中筛选。 */
    private fun childrenOf(tree: List<GroupBuyCategory>, parent: GroupBuyCategory): List<GroupBuyCategory> {
        // Example: if A has empty children but the list holds X with parentId A, the result is
        // [X]. Non-empty nested children win, and then the list is not scanned.
        return parent.children.ifEmpty { tree.filter { it.parentId == parent.id } }
    }

    /** 门店取数的有效分类 id：选中子分类 → 它；否则父级（[parentCategoryId]），未解析时用 [initialCategoryId]。 */
    fun effectiveStoreCategoryId(): String =
        _selectedSubCategoryId.value.ifBlank { parentCategoryId.ifBlank { initialCategoryId } }

    /** 切换选中子分类：空串 = 全部。门店列表按新分类从头重拉。 */
    fun selectSubCategory(subCategoryId: String) {
        // Re-selecting the current sub-category is a no-op, so there is no reload.
        if (subCategoryId == _selectedSubCategoryId.value) return
        _selectedSubCategoryId.value = subCategoryId
        // 换分类从头重拉门店
        resetStoresForReload()
        // Reads the new selection through effectiveStoreCategoryId; an empty selection falls back
        // to the parent.
        reloadStores()
    }

    // ---- 门店筛选 / 排序 ----

    /** 门店排序：排序变化时清空门店并重拉。 */
    fun selectStoreSort(key: String) {
        // Unchanged sort, so no reload.
        if (key == _storeSort.value) return
        screenModelScope.launch {
            // This version switches to distance sort even when no coordinates were obtained. The
            // request then sends null lat and lng.
            if (key == GroupBuySort.DISTANCE.key) ensureLocation()
            _storeSort.value = key
            resetStoresForReload()
            reloadStores()
        }
    }

    /** 设置门店距离与范围，清空并重拉。 */
    fun applyStoreNearby(distanceMeters: Int, district: String) {
        // Always resets and reloads, even with the same distance and district.
        screenModelScope.launch {
            if (distanceMeters > 0) ensureLocation()
            _storeDistance.value = distanceMeters
            _storeDistrict.value = district
            resetStoresForReload()
            reloadStores()
        }
    }

    /** 替换门店其余筛选，清空并重拉。 */
    fun applyStoreFilters(next: GroupBuyStoreFilters) {
        // Replaces the filters and reloads without comparing them to the current value.
        screenModelScope.launch {
            _storeFilters.value = next
            resetStoresForReload()
            reloadStores()
        }
    }

    /** 懒加载门店可选范围 */
    fun ensureStoreAreasLoaded() {
        // The flag is set before launching and never reset, so the areas are requested at most
        // once per model.
        if (areasRequested) return
        areasRequested = true
        screenModelScope.launch {
            _storeAreas.value = GroupBuyApi.getStoreAreas(cityCode, false).list
        }
    }

    /** 懒加载门店可选标签 */
    fun ensureStoreTagsLoaded() {
        // Follows the same once-only rule as the areas.
        if (tagsRequested) return
        tagsRequested = true
        screenModelScope.launch {
            _storeTags.value = GroupBuyApi.getStoreTags(cityCode, false).list
        }
    }

    /** 清空门店筛选：其余筛选、范围、距离、排序全部复位 → 重拉门店首页。 */
    fun clearStoreFilters() {
        // Compares a copy of the current filters against a default GroupBuyStoreFilters. The copy
        // keeps the price bounds and sets its third field to 0. The check also requires a blank
        // district, zero distance and the default sort. When everything already matches, only the
        // first page is reloaded with the list cleared.
        if (_storeFilters.value.let { it.copy(it.priceMinCents, it.priceMaxCents, 0) } == GroupBuyStoreFilters() &&
            _storeDistrict.value.isBlank() && _storeDistance.value == 0 &&
            _storeSort.value == GroupBuySort.DEFAULT.key) {
            // 已是默认筛选：直接清空重拉首页
            loadStoresFirstPage(clear = true)
            return
        }
        // All four store filter inputs are reset before resetStoresForReload, so that reloadStores
        // snapshots the defaults.
        _storeFilters.value = GroupBuyStoreFilters()
        _storeDistrict.value = ""; _storeDistance.value = 0; _storeSort.value = GroupBuySort.DEFAULT.key
        resetStoresForReload()
        reloadStores()
    }

    /** 清空门店列表并进入加载态（筛选 / 排序 / 范围 / 分类变化共用）。 */
    internal fun resetStoresForReload() {
        // 递增序号，在途请求的回包将被丢弃
        storeRequestSeq++
        _stores.value = emptyList<GroupBuyStore>()
        // Sets loading and not-loaded so the UI shows a loading state instead of an empty or error
        // state.
        _storeHasMore.value = false
        _storeError.value = false; storePage = 1; _storeLoading.value = true; _storeLoaded.value = false
    }

    /** 拉门店首页；[clear] 为 true 时先清空已有门店。 */
    fun loadStoresFirstPage(clear: Boolean = false) {
        // Without clear, the old stores stay visible until the new first page replaces them.
        if (clear) { _stores.value = emptyList<GroupBuyStore>(); _storeHasMore.value = false }
        // Invalidates in-flight store requests before reloadStores takes its own sequence.
        storeRequestSeq++
        _storeError.value = false; storePage = 1; _storeLoading.value = true; _storeLoaded.value = false
        reloadStores()
    }

    /** 门店下拉刷新：重拉第一页。 */
    fun refreshStores() {
        // Ignored while a refresh or first-page load is running. The list stays visible during a
        // refresh.
        if (_storeRefreshing.value || _storeLoading.value) return
        _storeRefreshing.value = true
        // storeRefreshing is cleared in reloadStores' finally block once this request is the
        // latest.
        _storeError.value = false; storeRequestSeq++; storePage = 1
        reloadStores()
    }

    /** 按当前分类与全部门店筛选拉门店第 1 页；递增 [storeRequestSeq]，过期回包不生效。 */
    internal fun reloadStores() {
        // Takes a fresh sequence and reads every input before launching. A change made while the
        // request runs therefore starts its own reload instead of mixing into this one.
        val seq = ++storeRequestSeq
        val categoryId = effectiveStoreCategoryId()
        val sort = _storeSort.value; val distance = _storeDistance.value; val district = _storeDistrict.value
        val f = _storeFilters.value
        screenModelScope.launch {
            try {
                // Coordinates are read after this returns, so the first request waits for the
                // one-time location lookup.
                ensureLocation()
                val result = GroupBuyApi.getStores(
                    cityCode = cityCode, categoryId = categoryId,
                    lat = latitude, lng = longitude, distance = distance, sort = sort,
                    district = district, priceMinCents = f.priceMinCents,
                    priceMaxCents = f.priceMaxCents, discount = f.discount, hasDeals = f.hasDeals,
                    openNow = f.openNow, tags = f.tags,
                    page = 1, pageSize = PAGE_SIZE,
                )
                // A newer reset or reload changed the sequence, so this response is dropped.
                if (seq == storeRequestSeq) {
                    // 按 id 去重
                    val seen = HashSet<String>()
                    // HashSet.add returns false for a repeated id, so only the first store per id
                    // is kept. For example, ids [a, b, a] give [a, b].
                    _stores.value = result.list.filter { seen.add(it.id) }
                    _storeHasMore.value = result.hasMore; _storeError.value = false
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyList] 门店列表加载失败: ${e.message}")
                // storeError lets the empty state show a load failure instead of "no stores".
                if (seq == storeRequestSeq) { _stores.value = emptyList(); _storeHasMore.value = false; _storeError.value = true }
            } finally {
                // Only the latest request ends the loading states; a stale one leaves them to the
                // newer request.
                if (seq == storeRequestSeq) { _storeLoading.value = false; _storeRefreshing.value = false; _storeLoaded.value = true }
            }
        }
    }

    /** 门店加载更多（page+1）。 */
    fun loadMoreStores() {
        // Refuses to page during a first-page load, during a running load-more, or when there are
        // no more pages.
        if (_storeLoading.value || _storeLoadingMore.value || !_storeHasMore.value) return
        // Captured without bumping, so any reset or reload started meanwhile makes this page
        // stale, and it is dropped.
        val seq = storeRequestSeq
        val categoryId = effectiveStoreCategoryId()
        val sort = _storeSort.value; val distance = _storeDistance.value; val district = _storeDistrict.value
        val f = _storeFilters.value
        screenModelScope.launch {
            try {
                _storeLoadingMore.value = true
                // storePage advances only after a page is applied, so a failed or stale request
                // leaves the same page to be fetched next time.
                val next = storePage + 1
                val result = GroupBuyApi.getStores(
                    cityCode = cityCode, categoryId = categoryId,
                    lat = latitude, lng = longitude, distance = distance, sort = sort,
                    district = district, priceMinCents = f.priceMinCents,
                    priceMaxCents = f.priceMaxCents, discount = f.discount, hasDeals = f.hasDeals,
                    openNow = f.openNow, tags = f.tags,
                    page = next, pageSize = PAGE_SIZE,
                )
                if (seq == storeRequestSeq) {
                    // An empty page ends paging and does not advance storePage.
                    if (result.list.isEmpty()) {
                        _storeHasMore.value = false
                    } else {
                        // 追加时跳过空 id 与已有 id
                        val existing = _stores.value.mapTo(HashSet()) { it.id }
                        // Example: existing [a, b] plus page [b, blank id, c] appends only [c].
                        // Blank ids and ids already shown are skipped.
                        val fresh = result.list.filter { it.id.isNotBlank() && existing.add(it.id) }
                        _stores.value = _stores.value + fresh
                        _storeHasMore.value = result.hasMore
                        storePage = next
                    }
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // On failure the list and storeHasMore stay as they are, so the next scroll
                // requests the same page again.
                if (AppConfig.App.debug) println("🟡 [GroupBuyList] 门店加载更多失败: ${e.message}")
            } finally { _storeLoadingMore.value = false }
        }
    }

    // The UI calls this after showing the notice, so the notice is not shown twice.
    fun consumeNotice() { _notice.value = "" }

    /** 重拉团购第一页；[clear] 为 true 时先清空已有列表。 */
    fun loadFirstPage(clear: Boolean = false) {
        // Does not bump requestSeq itself; reload does that once the launched coroutine runs.
        screenModelScope.launch {
            if (clear) {
                _deals.value = emptyList<GroupBuyDealCard>()
                _hasMore.value = false
            }
            page = 1
            _isLoading.value = true
            reload()
        }
    }

    // Fetches deal page 1 for the current sort and filters and replaces the list. This is the only
    // place requestSeq is bumped, so any earlier reload or loadMore response is dropped.
    internal fun reload() {
        val seq = ++requestSeq
        val sort = _sortKey.value
        val f = _filters.value
        screenModelScope.launch {
            try {
                // Runs even without a distance sort or filter, so the first reload waits for the
                // one-time location lookup.
                ensureLocation()
                val result = GroupBuyApi.getDeals(
                    cityCode = cityCode, categoryId = f.categoryId, keyword = keyword,
                    sort = sort, lat = latitude, lng = longitude,
                    distance = f.distanceMeters, priceMinCents = f.priceMinCents,
                    priceMaxCents = f.priceMaxCents, dealType = f.dealType, page = 1,
                    pageSize = PAGE_SIZE,
                )
                if (seq == requestSeq) {
                    // Replaced as returned, with no id de-duplication, unlike the store path.
                    _deals.value = result.list
                    _hasMore.value = result.hasMore
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyList] 列表加载失败: ${e.message}")
                // On failure the list is emptied. loaded is still set in finally, so the UI can
                // show an empty state.
                if (seq == requestSeq) _deals.value = emptyList<GroupBuyDealCard>()
            } finally {
                // Only the latest request clears the loading and refreshing flags.
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _isRefreshing.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun refresh() {
        // Ignored while a refresh or first-page load is already running.
        if (_isRefreshing.value || _isLoading.value) return
        _isRefreshing.value = true
        // Keeps the current cards visible. loadFirstPage also sets isLoading, and reload clears
        // both flags when it finishes.
        loadFirstPage(clear = false)
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        // Captured without bumping, so a reload started during this request makes the page stale.
        val seq = requestSeq
        val sort = _sortKey.value
        val f = _filters.value
        screenModelScope.launch {
            try {
                _isLoadingMore.value = true
                // page advances only after a non-empty page is appended.
                val next = page + 1
                val result = GroupBuyApi.getDeals(
                    cityCode = cityCode, categoryId = f.categoryId, keyword = keyword,
                    sort = sort, lat = latitude, lng = longitude,
                    distance = f.distanceMeters, priceMinCents = f.priceMinCents,
                    priceMaxCents = f.priceMaxCents, dealType = f.dealType, page = next,
                    pageSize = PAGE_SIZE,
                )
                if (seq == requestSeq) {
                    // An empty page stops paging and leaves page unchanged.
                    if (result.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // Appended as returned; ids repeated across pages are not filtered here.
                        _deals.value = _deals.value + result.list
                        _hasMore.value = result.hasMore
                        page = next
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the list, page and hasMore are kept, so the same page is requested
                // again next time.
                if (AppConfig.App.debug) {
                    println("🟡 [GroupBuyList] 加载更多失败: ${e.message}")
                }
            } finally {
                // Cleared even for a stale response, unlike the first-page flags.
                _isLoadingMore.value = false
            }
        }
    }

    /** 取一次用户定位（只请求一次，取不到时坐标保持 null）。 */
    internal suspend fun ensureLocation() {
        // Later calls return at once, keeping whatever coordinates the first lookup produced.
        if (locationRequested) return
        locationRequested = true
        val loc = GroupBuyLocationStore.ensureLoaded()
        // Coordinates change only when a location is returned; otherwise both stay null.
        if (loc != null) { latitude = loc.latitude; longitude = loc.longitude }
    }

    companion object {
        /**
         * Page size sent with every deal and store request.
         */
        private const val PAGE_SIZE = 15
        private const val TAG = "GroupBuyList"
    }
}
