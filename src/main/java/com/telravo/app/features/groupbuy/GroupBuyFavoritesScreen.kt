package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.heart

class GroupBuyFavoritesScreen(
    private val initialTab: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes initialTab, so screens opened on different tabs get separate models,
        // while recomposition of one screen keeps the same model.
        val screenModel = rememberScreenModel(tag = "groupbuy_favorites:$initialTab") {
            GroupBuyFavoritesScreenModel(initialTab)
        }
        val items by screenModel.items.collectAsState()
        val activeTab by screenModel.tab.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val error by screenModel.errorMessage.collectAsState()
        // The list state is created outside the when, so the scroll position survives while the
        // list is swapped for a loading view.
        val listState = rememberLazyListState()

        // This watches the same listState as the LazyColumn, so it only sees scrolling once the
        // list is shown.
        GroupBuyLoadMoreEffect(
            listState = listState,
            canLoadMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore,
        )
        GroupBuyRefreshOnReturn(
            onRefresh = { screenModel.refreshSilently() },
        )

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(title = "我的收藏", onBack = { navigator.pop() })
                GroupBuyTradeTabBar(
                    tabs = GroupBuyFavoriteTabs,
                    selectedKey = activeTab,
                    onSelect = screenModel::selectTab,
                )
                // Branch order matters. The loading and error views only replace an empty list, so
                // a reload with items already shown keeps the list on screen.
                when {
                    isLoading && items.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    error.isNotBlank() && items.isEmpty() -> GroupBuyEmptyView(
                        title = error,
                        icon = Iconsax.Outline.heart,
                        actionText = "重新加载",
                        modifier = Modifier.weight(1f),
                        onAction = { screenModel.loadFirstPage() },
                    )
                    // The empty message needs loaded, so an empty list before the first load
                    // finishes is not reported as having no favorites.
                    items.isEmpty() && loaded -> GroupBuyEmptyView(
                        title = "还没有收藏的团购",
                        icon = Iconsax.Outline.heart,
                        modifier = Modifier.weight(1f),
                    )
                    // This covers an empty list that has not loaded yet and is not loading, for
                    // example the first frame before loading starts.
                    items.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(items) { favorite ->
                            FavoriteCard(
                                item = favorite,
                                onDealClick = { dealId ->
                                    navigator.push(GroupBuyDealDetailScreen(dealId, source = "favorite"))
                                },
                                onStoreClick = { storeId ->
                                    navigator.push(GroupBuyStoreDetailScreen(storeId))
                                },
                            )
                        }
                        // The footer is the last list item, so it appears only after scrolling to
                        // the end.
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = items.isEmpty(),
                            )
                        }
                    }
                }
            }
        }
    }
}
