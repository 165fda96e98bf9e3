/*
 * Shows a group-buy listing in one of two modes, chosen once per screen instance: a non-blank
 * keyword gives a search view with a sort bar and a deal grid, otherwise a category view with a
 * header, sub-category icons and a store list. All list data, paging flags and filter values come
 * from GroupBuyListScreenModel as collected state, and every user action is passed back to that
 * model. Two snapshotFlow collectors watch the scroll position and request the next page for
 * whichever list the mode shows. Bottom sheets are opened by local boolean flags, and each is
 * composed only in the mode it belongs to.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.core.model.rememberScreenModel
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.groupbuy.components.GroupBuyCategoryHeader
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyHotRankSheet
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.toPaint
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Shop
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Constructor values are fixed for the life of the screen, so the mode and the screen-model key
 * below never change while it is shown; blank strings are the defaults and mean "not given".
 */
class GroupBuyListScreen(
    private val categoryId: String = "",
    private val keyword: String = "",
    private val title: String = "",
    private val cityCode: String = "",
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The model key includes city, category and keyword but not title, so two screens that
        // differ only in title share one model instance; for example city "A", category "5" and no
        // keyword gives the key "groupbuy_list:A:5:".
        val screenModel = rememberScreenModel(
            tag = "groupbuy_list:$cityCode:$categoryId:$keyword",
        ) { GroupBuyListScreenModel(categoryId, keyword, cityCode, title) }
        // Keyword alone decides the mode; a keyword of only spaces counts as blank and gives
        // category mode.
        val isSearchMode = keyword.isNotBlank()

        // Each collectAsState recomposes the screen when its flow emits; search mode reads the
        // deal and filter fields, and category mode reads the store fields.
        val deals by screenModel.deals.collectAsState()
        val sortKey by screenModel.sortKey.collectAsState()
        val filters by screenModel.filters.collectAsState()
        val categories by screenModel.categories.collectAsState()
        val notice by screenModel.notice.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isRefreshing by screenModel.isRefreshing.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val stores by screenModel.stores.collectAsState()
        val storeLoading by screenModel.storeLoading.collectAsState()
        val storeRefreshing by screenModel.storeRefreshing.collectAsState()
        val storeLoadingMore by screenModel.storeLoadingMore.collectAsState()
        val storeHasMore by screenModel.storeHasMore.collectAsState()
        val storeLoaded by screenModel.storeLoaded.collectAsState()
        val storeError by screenModel.storeError.collectAsState()
        val subCategories by screenModel.subCategories.collectAsState()
        val selectedSubCategoryId by screenModel.selectedSubCategoryId.collectAsState()
        val categoryTitle by screenModel.categoryTitle.collectAsState()
        val categoryGradient by screenModel.categoryGradient.collectAsState()
        val storeSort by screenModel.storeSort.collectAsState()
        val storeDistance by screenModel.storeDistance.collectAsState()
        val storeDistrict by screenModel.storeDistrict.collectAsState()
        val storeAreas by screenModel.storeAreas.collectAsState()
        val storeTags by screenModel.storeTags.collectAsState()
        val storeFilters by screenModel.storeFilters.collectAsState()

        // Sheet visibility is kept in composition state rather than in the screen model; every
        // sheet resets its own flag on dismiss, and the apply or select sheets also reset it after
        // applying.
        var showFilterSheet by remember { mutableStateOf(false) }
        var showCategorySheet by remember { mutableStateOf(false) }
        var showStoreAreaSheet by remember { mutableStateOf(false) }
        var showStoreSortSheet by remember { mutableStateOf(false) }
        var showStoreFilterSheet by remember { mutableStateOf(false) }
        var showHotRankSheet by remember { mutableStateOf(false) }

        // 模型给出的提示（如定位失败时忽略距离筛选）以 Toast 展示一次后清空。
        LaunchedEffect(notice) {
            // Clearing the notice sets the effect key back to blank, so a later notice with the
            // same text changes the key again and is shown again.
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                screenModel.consumeNotice()
            }
        }

        val dealsListState = rememberLazyStaggeredGridState()
        // The paging collector below runs for as long as its key is unchanged, so it reads these
        // holders to see the latest hasMore, loading flag and callback without being restarted.
        val currentHasMore = rememberUpdatedState(hasMore)
        val currentLoadingMore = rememberUpdatedState(isLoadingMore)
        val currentLoadMoreNow = rememberUpdatedState(screenModel::loadMore)
        // Keyed on the grid state only; since isSearchMode cannot change for this instance, the
        // early return means the collector never starts in category mode.
        LaunchedEffect(dealsListState) {
            if (!isSearchMode) return@LaunchedEffect
            // Load the next page once the last item becomes visible.
            snapshotFlow {
                // With no visible items the fallback is firstVisibleItemIndex, which is 0, and 0
                // >= totalItemsCount - 1 = -1 holds, so an empty grid also asks for more when
                // hasMore is true.
                dealsListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                    ?: dealsListState.firstVisibleItemIndex
            }
                .distinctUntilChanged()
                .collect { lastIndex ->
                    if (lastIndex >= dealsListState.layoutInfo.totalItemsCount - 1) {
                        // Skips the request when nothing is left or a page is already loading, so
                        // quick scroll changes do not start overlapping loads.
                        if (currentHasMore.value && !currentLoadingMore.value) {
                            currentLoadMoreNow.value()
                        }
                    }
                }
        }

        val storesListState = rememberLazyListState()
        val currentStoreHasMore = rememberUpdatedState(storeHasMore)
        val currentStoreLoadingMore = rememberUpdatedState(storeLoadingMore)
        val currentLoadMoreStoresNow = rememberUpdatedState(screenModel::loadMoreStores)
        // Same paging scheme as the deal grid, applied to the store list and inverted so it runs
        // only in category mode.
        LaunchedEffect(storesListState, isSearchMode) {
            if (isSearchMode) return@LaunchedEffect
            // Load the next page of stores once the last item becomes visible.
            snapshotFlow {
                storesListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                    ?: storesListState.firstVisibleItemIndex
            }
                .distinctUntilChanged()
                .collect { lastIndex ->
                    if (lastIndex >= storesListState.layoutInfo.totalItemsCount - 1) {
                        if (currentStoreHasMore.value && !currentStoreLoadingMore.value) {
                            currentLoadMoreStoresNow.value()
                        }
                    }
                }
        }

        LaunchedEffect(selectedSubCategoryId) {
            if (isSearchMode) return@LaunchedEffect
            // Runs on first composition and after every sub-category change, moving the list so
            // item 1 is at the top and item 0 is scrolled past.
            storesListState.scrollToItem(1)
        }

        // Falls back to the keyword in corner brackets, for example keyword "火锅" gives "「火锅」", and
        // then to a fixed label; an explicit title always wins.
        val displayTitle = title.ifBlank { if (keyword.isNotBlank()) "「$keyword」" else "团购门店" }
        val categoryPalette = categoryGradient.toPaint()
        // The category name from the model replaces the computed title once it is non-blank.
        val headerTitle = categoryTitle.ifBlank { displayTitle }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (isSearchMode) {
                GroupBuyTopBar(title = displayTitle, onBack = { navigator.pop() })

                // Categories are loaded on demand before the filter sheet opens, so the sheet may
                // first show whatever the model holds at that moment.
                SortBar(
                    selectedSort = sortKey,
                    filterCount = filters.activeCount,
                    onSortChange = { key -> screenModel.selectSort(key) },
                    onFilterClick = {
                        screenModel.ensureCategoriesLoaded()
                        showFilterSheet = true
                    },
                )


                // Order matters: the spinner only replaces an empty grid, the empty view needs a
                // finished load, and in any other case the grid is shown, including an empty grid
                // before the first load has finished.
                when {
                    isLoading && deals.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    loaded && deals.isEmpty() -> GroupBuyEmptyView(
                        message = if (keyword.isNotBlank()) "没有找到相关套餐" else "该分类暂时没有套餐",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.Shop,
                        actionText = "刷新",
                        onAction = { screenModel.loadFirstPage() },
                    )
                    else -> DealGrid(
                        deals = deals,
                        listState = dealsListState,
                        isRefreshing = isRefreshing,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        onLoadMore = screenModel::loadMore,
                        onDealClick = { dealId ->
                            navigator.push(GroupBuyDealDetailScreen(dealId, source = "list"))
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // Search and the hot-rank sheet both start from this header; search pushes a new
                // screen only when GuestGate.requireLogin returns true.
                GroupBuyCategoryHeader(
                    title = headerTitle,
                    paint = categoryPalette,
                    onBack = { navigator.pop() },
                    onSearchClick = {
                        if (GuestGate.requireLogin(GuestAction.Search)) {
                            navigator.push(
                                GroupBuySearchScreen(
                                    cityCode = cityCode,
                                    categoryId = screenModel.effectiveStoreCategoryId(),
                                    categoryName = headerTitle,
                                ),
                            )
                        }
                    },
                    onRankClick = { showHotRankSheet = true },
                    categoryPanel = {
                        CategoryIconPanel(
                            categories = subCategories,
                            selectedId = selectedSubCategoryId,
                            onCategoryClick = { screenModel.selectSubCategory(it) },
                            onMoreClick = { showCategorySheet = true },
                            moreTextColor = GroupBuyColors.titleText,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    },
                )

                // The active sub-category name is empty when the selected id matches none of the
                // loaded sub-categories. Two refresh paths are passed in: pull-to-refresh uses
                // refreshStores, while the explicit refresh action reloads page one with
                // clear = true.
                CategoryStoreList(
                    stores = stores,
                    listState = storesListState,
                    isRefreshing = storeRefreshing,
                    isLoading = storeLoading,
                    isLoadingMore = storeLoadingMore,
                    hasMore = storeHasMore,
                    loaded = storeLoaded,
                    error = storeError,
                    currentSort = storeSort,
                    distance = storeDistance,
                    district = storeDistrict,
                    activeSubCategory = subCategories.firstOrNull { it.id == selectedSubCategoryId }?.name
                        .orEmpty(),
                    activeStoreFilterCount = storeFilters.activeCount,
                    onLocationClick = {
                        screenModel.ensureStoreAreasLoaded()
                        showStoreAreaSheet = true
                    },
                    onCategoryClick = { showCategorySheet = true },
                    onSortClick = { showStoreSortSheet = true },
                    onFilterClick = {
                        screenModel.ensureStoreTagsLoaded()
                        showStoreFilterSheet = true
                    },
                    onPullRefresh = screenModel::refreshStores,
                    onRefresh = { screenModel.loadStoresFirstPage(clear = true) },
                    onLoadMore = screenModel::loadMoreStores,
                    onStoreClick = { storeId -> navigator.push(GroupBuyStoreDetailScreen(storeId)) },
                    onDealClick = { dealId -> navigator.push(GroupBuyDealDetailScreen(dealId, source = "list")) },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }

            // Sheets are composed after the list inside the same Column, and each checks the mode
            // as well as its flag, so a flag left set in the other mode shows nothing.
            if (showFilterSheet && isSearchMode) {
                GroupBuyFilterSheet(
                    currentFilters = filters,
                    categories = categories,
                    onDismiss = { showFilterSheet = false },
                    onApply = { next ->
                        screenModel.applyFilters(next)
                        showFilterSheet = false
                    },
                )
            }

            if (showCategorySheet && !isSearchMode) {
                // Picking passes the id straight to selectSubCategory; that change also triggers
                // the scroll effect on the store list.
                AllCategoriesSheet(
                    categories = subCategories,
                    selectedId = selectedSubCategoryId,
                    onPick = screenModel::selectSubCategory,
                    onDismiss = { showCategorySheet = false },
                )
            }

            if (showHotRankSheet && !isSearchMode) {
                GroupBuyHotRankSheet(
                    cityCode = cityCode,
                    categoryId = screenModel.effectiveStoreCategoryId(),
                    title = categoryTitle,
                    onDismiss = { showHotRankSheet = false },
                    onDealClick = { dealId ->
                        navigator.push(GroupBuyDealDetailScreen(dealId, source = "rank"))
                    },
                )
            }

            if (showStoreAreaSheet && !isSearchMode) {
                // Distance and district are applied together in one model call, and any notice the
                // model raises about them arrives through the notice effect above.
                StoreNearbySheet(
                    currentDistance = storeDistance,
                    currentDistrict = storeDistrict,
                    areas = storeAreas,
                    onDismiss = { showStoreAreaSheet = false },
                    onApply = { distance, district ->
                        screenModel.applyStoreNearby(distance, district)
                        showStoreAreaSheet = false
                    },
                )
            }

            if (showStoreSortSheet && !isSearchMode) {
                // Choosing a sort both applies it and closes the sheet; dismissing leaves the
                // current sort unchanged.
                StoreSortSheet(
                    currentSort = storeSort,
                    onDismiss = { showStoreSortSheet = false },
                    onSelect = { sort ->
                        screenModel.selectStoreSort(sort)
                        showStoreSortSheet = false
                    },
                )
            }

            if (showStoreFilterSheet && !isSearchMode) {
                // Store tags are loaded when the filter button is tapped, before this sheet is
                // shown, and the model receives the whole new filter set at once.
                StoreFilterSheet(
                    currentFilters = storeFilters,
                    tags = storeTags,
                    onDismiss = { showStoreFilterSheet = false },
                    onApply = { next ->
                        screenModel.applyStoreFilters(next)
                        showStoreFilterSheet = false
                    },
                )
            }

        }
    }
}

/** 列表条目左右留白。 */
internal val ITEM_SIDE_PADDING = 12.dp
