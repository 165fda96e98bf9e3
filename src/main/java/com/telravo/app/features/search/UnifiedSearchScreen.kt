/*
 * Builds a search page with one keyword box and a row of result tabs, plus a swipeable pager with
 * one page per tab. A UnifiedSearchScreenModel holds all of the page's state. The Content function
 * collects each model flow into Compose state and passes it down to stateless tab composables.
 * Callbacks from those tabs go back to model methods or push detail screens. Before a search has
 * run, the page shows history and discovery. After that, the selected tab in the model and the
 * pager's page are kept in step in both directions. Each page asks the model to load its results
 * when it is shown.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerSnapDistance
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.drama.DramaItem
import com.telravo.app.features.drama.openDrama
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyStoreDetailScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.shop.ShopGoodsDetailScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * The constructor flags and the city code are handed to the screen model. dramaFreeEpisodes and
 * dramaAdEpisodes never reach the model; they are only passed to openDrama when a drama result is
 * opened.
 */
class UnifiedSearchScreen(
    private val initialKeyword: String = "",
    private val dramaEnabled: Boolean = true,
    private val dramaFreeEpisodes: Int = 0,
    private val dramaAdEpisodes: Int = 0,
    private val aiEnabled: Boolean = true,
    private val groupBuyEnabled: Boolean = true,
    private val shopEnabled: Boolean = true,
    private val cityCode: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model per screen and tag, so the constructor arguments are
        // read only when the model is first created. A recomposition reuses the existing model and
        // its state.
        val screenModel = rememberScreenModel(tag = "unified_search") {
            UnifiedSearchScreenModel(
                initialKeyword = initialKeyword,
                dramaEnabled = dramaEnabled,
                aiEnabled = aiEnabled,
                groupBuyEnabled = groupBuyEnabled,
                shopEnabled = shopEnabled,
                cityCode = cityCode,
            )
        }
        // Every collected flow below triggers a recomposition when it emits. The values are
        // read-only snapshots, and all changes go through the model's methods.
        val input by screenModel.input.collectAsState()
        val query by screenModel.query.collectAsState()
        val searched by screenModel.searched.collectAsState()
        val tab by screenModel.tab.collectAsState()
        val history by screenModel.history.collectAsState()
        val posts by screenModel.posts.collectAsState()
        val postsLoading by screenModel.postsLoading.collectAsState()
        val postsHasMore by screenModel.postsHasMore.collectAsState()
        val postSort by screenModel.postSort.collectAsState()
        val postRange by screenModel.postRange.collectAsState()
        val postMedia by screenModel.postMedia.collectAsState()
        val aiRoles by screenModel.aiRoles.collectAsState()
        val aiLoading by screenModel.aiLoading.collectAsState()
        val aiHasMore by screenModel.aiHasMore.collectAsState()
        val dramas by screenModel.dramas.collectAsState()
        val dramaLoading by screenModel.dramaLoading.collectAsState()
        val allPosts by screenModel.allPosts.collectAsState()
        val allRoles by screenModel.allRoles.collectAsState()
        val allDeals by screenModel.allDeals.collectAsState()
        val allGoods by screenModel.allGoods.collectAsState()
        val allDramas by screenModel.allDramas.collectAsState()
        val allLoading by screenModel.allLoading.collectAsState()
        val groupBuyMode by screenModel.groupBuyMode.collectAsState()
        val deals by screenModel.deals.collectAsState()
        val stores by screenModel.stores.collectAsState()
        val groupBuyLoading by screenModel.groupBuyLoading.collectAsState()
        val groupBuyHasMore by screenModel.groupBuyHasMore.collectAsState()
        val goods by screenModel.goods.collectAsState()
        val goodsLoading by screenModel.goodsLoading.collectAsState()
        val goodsHasMore by screenModel.goodsHasMore.collectAsState()

        // Posts with a blank id are ignored, so tapping such a card does nothing instead of
        // opening an empty detail screen.
        val openPost = { post: CirclePostItem ->
            if (post.id.isNotBlank()) navigator.push(BubbleCircleScreen(postId = post.id))
        }
        val openDeal = { dealId: String ->
            if (dealId.isNotBlank()) navigator.push(GroupBuyDealDetailScreen(dealId, source = "search"))
        }
        val openStore = { storeId: String ->
            if (storeId.isNotBlank()) navigator.push(GroupBuyStoreDetailScreen(storeId))
        }
        // Goods ids are Long values, and only positive ids are opened. An id of 0 or below is
        // treated as no goods.
        val openGoods = { id: Long ->
            if (id > 0) navigator.push(ShopGoodsDetailScreen(id))
        }
        val openRole = { role: AiRoleCard ->
            if (role.roleId.isNotBlank()) navigator.push(RoleFeedScreen(role))
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            // The input can only be edited when the screen started without a keyword. A screen
            // opened with a preset keyword keeps that keyword fixed in the top bar.
            SearchTopBar(
                input = input,
                editable = initialKeyword.isBlank(),
                onInputChange = screenModel::onInputChanged,
                onSubmit = screenModel::submit,
                onBack = { navigator.pop() },
            )
            // Until searched becomes true, only the history panel is shown. Choosing a history
            // entry goes through the same submit path as typing a keyword.
            if (!searched) {
                SearchDiscovery(
                    history = history,
                    onSearch = screenModel::submit,
                    onClearHistory = screenModel::clearHistory,
                    onRemoveHistory = screenModel::removeHistory,
                )
            } else {
                // The tab row, the pager's page count and the page-to-tab lookups all index this
                // same list. Page n always means visibleTabs[n].
                val visibleTabs = screenModel.visibleTabs
                TabRow(
                    tabs = visibleTabs,
                    selected = tab,
                    onSelected = screenModel::selectTab,
                )
                // If the current tab is not in visibleTabs, indexOf returns -1 and the pager
                // starts on page 0. The pageCount lambda reads the list size each time it is
                // needed.
                val pagerState = rememberPagerState(
                    initialPage = visibleTabs.indexOf(tab).coerceAtLeast(0),
                    pageCount = { visibleTabs.size },
                )

                // This effect syncs the model to the pager. Say tab becomes DEAL at index 3 while
                // the pager is on page 0; the pager then animates to page 3. It skips the
                // animation when the pager already targets that page. It also waits for a running
                // scroll to end first, so a tab change never interrupts the user's own swipe.
                LaunchedEffect(tab) {
                    val targetPage = screenModel.visibleTabs.indexOf(tab)
                    snapshotFlow { pagerState.isScrollInProgress }.first { !it }
                    if (targetPage >= 0 && pagerState.targetPage != targetPage) {
                        pagerState.animateScrollToPage(targetPage)
                    }
                }

                // This effect syncs the pager to the model. distinctUntilChanged makes each new
                // target page call selectTab only once. Suppose that call sets tab to the same
                // value. Then the effect above finds targetPage already equal and does not animate
                // again, which keeps the two directions from looping.
                LaunchedEffect(pagerState) {
                    snapshotFlow { pagerState.targetPage }
                        .distinctUntilChanged()
                        .collect { page ->
                            screenModel.visibleTabs.getOrNull(page)?.let(screenModel::selectTab)
                        }
                }

                // PagerSnapDistance.atMost(1) limits a fling to the next or previous page. A hard
                // swipe can therefore not skip tabs, and each page in between still becomes the
                // target page.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    flingBehavior = PagerDefaults.flingBehavior(
                        state = pagerState,
                        pagerSnapDistance = PagerSnapDistance.atMost(1),
                    ),
                ) { page ->
                    val pageTab = screenModel.visibleTabs.getOrNull(page) ?: UnifiedSearchTab.ALL
                    // 进入 tab 才首搜
                    LaunchedEffect(pageTab, query) {
                        // This is keyed on both the page's tab and query. The load runs when the
                        // page is composed, and again on the same page whenever a new query is
                        // submitted. Tabs that are never shown are not searched.
                        screenModel.ensureTabLoaded(pageTab)
                    }
                    // The when covers every UnifiedSearchTab value. A page with no tab in
                    // visibleTabs falls back to ALL.
                    when (pageTab) {
                        // The ALL page uses its own all* lists, not the per-tab lists. onOpenTab
                        // calls selectTab, and the tab effect above then moves the pager to that
                        // tab's page.
                        UnifiedSearchTab.ALL -> AllTab(
                            query = query,
                            posts = allPosts,
                            roles = allRoles,
                            deals = allDeals,
                            goods = allGoods,
                            dramas = allDramas,
                            loading = allLoading,
                            onOpenPost = openPost,
                            onOpenRole = openRole,
                            onOpenDeal = openDeal,
                            onOpenGoods = openGoods,
                            onOpenTab = screenModel::selectTab,
                            onOpenDrama = { item: DramaItem ->
                                openDrama(dramaFreeEpisodes, dramaAdEpisodes, item)
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Sort, range and media filters are shown here and changed through the
                        // model's setters. loadMore is the same parameterless model method on
                        // every paged tab, so the model decides which list to extend.
                        UnifiedSearchTab.POSTS -> PostsTab(
                            query = query,
                            posts = posts,
                            loading = postsLoading,
                            hasMore = postsHasMore,
                            sort = postSort,
                            range = postRange,
                            media = postMedia,
                            onSortChange = screenModel::setPostSort,
                            onRangeChange = screenModel::setPostRange,
                            onMediaChange = screenModel::setPostMedia,
                            onOpenPost = openPost,
                            onLoadMore = screenModel::loadMore,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // AI roles open through openRole, which ignores roles with a blank roleId.
                        UnifiedSearchTab.AI -> AiTab(
                            query = query,
                            roles = aiRoles,
                            loading = aiLoading,
                            hasMore = aiHasMore,
                            onOpenRole = openRole,
                            onLoadMore = screenModel::loadMore,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Dramas have no hasMore or loadMore here, so the drama page only shows
                        // what one search returns. The free and ad episode counts come from the
                        // screen's constructor.
                        UnifiedSearchTab.DRAMA -> DramaTab(
                            query = query,
                            dramas = dramas,
                            loading = dramaLoading,
                            onOpenDrama = { item: DramaItem ->
                                openDrama(dramaFreeEpisodes, dramaAdEpisodes, item)
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // The mode decides whether deals or stores are listed. Deal taps push a
                        // detail screen marked with source "search", and store taps push the store
                        // screen.
                        UnifiedSearchTab.DEAL -> GroupBuyTab(
                            query = query,
                            mode = groupBuyMode,
                            deals = deals,
                            stores = stores,
                            loading = groupBuyLoading,
                            hasMore = groupBuyHasMore,
                            onModeChange = screenModel::setGroupBuyMode,
                            onOpenDeal = openDeal,
                            onOpenStore = openStore,
                            onLoadMore = screenModel::loadMore,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Goods results page like posts and AI roles, using the shared loadMore.
                        // Taps go through openGoods, which only opens positive ids.
                        UnifiedSearchTab.GOODS -> GoodsTab(
                            query = query,
                            goods = goods,
                            loading = goodsLoading,
                            hasMore = goodsHasMore,
                            onOpenGoods = openGoods,
                            onLoadMore = screenModel::loadMore,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}
