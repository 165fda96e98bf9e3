package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.searchNormal1
import kotlinx.coroutines.flow.distinctUntilChanged

class GroupBuySearchScreen(
    private val cityCode: String = "",
    private val initialKeyword: String = "",
    private val categoryId: String = "",
    private val categoryName: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag combines cityCode and categoryId, so each city and category pair gets its own
        // model.
        val model = rememberScreenModel(
            tag = "groupbuy_search:$cityCode:$categoryId",
        ) {
            GroupBuySearchScreenModel(
                initialKeyword = initialKeyword,
                cityCode = cityCode,
                categoryId = categoryId,
            )
        }
        val query by model.query.collectAsState()
        val input by model.input.collectAsState()
        val suggestions by model.suggestions.collectAsState()
        val type by model.type.collectAsState()
        val history by model.history.collectAsState()
        val hotWords by model.hotWords.collectAsState()
        val deals by model.deals.collectAsState()
        val stores by model.stores.collectAsState()
        val searched by model.searched.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isRefreshing by model.isRefreshing.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val listState = rememberLazyListState()
        // rememberUpdatedState lets the long-lived collector below read the latest hasMore,
        // isLoadingMore and loadMore without restarting the LaunchedEffect keyed only on
        // listState.
        val currentHasMore by rememberUpdatedState(hasMore)
        val currentIsLoadingMore by rememberUpdatedState(isLoadingMore)
        val currentLoadMore by rememberUpdatedState(model::loadMore)

        // Load the next page once the last visible item is within three items of the end.
        LaunchedEffect(listState) {
            snapshotFlow {
                val info = listState.layoutInfo
                // With nothing laid out, -1 is used; since total is then 0, the check below never
                // fires.
                val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                // The pair passes through distinctUntilChanged, so a page is requested only when
                // the last visible index or the item count changes. With 20 items, index 17 or
                // later triggers a load.
                lastVisible to info.totalItemsCount
            }
                .distinctUntilChanged()
                .collect { (lastVisible, total) ->
                    if (total > 0 && lastVisible >= total - 3 && currentHasMore && !currentIsLoadingMore) {
                        currentLoadMore()
                    }
                }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SearchTopBar(
                query = query,
                autoFocus = initialKeyword.isBlank(),
                placeholder = if (categoryName.isNotBlank()) "搜索${categoryName}团购" else "搜索套餐、门店",
                onQueryChange = model::onInputChanged,
                onSubmit = model::submit,
                onBack = {
                    model.dismissSuggestions()
                    navigator.pop()
                },
            )
            // The panel stays hidden when every suggestion equals the current input, so a list
            // that only echoes the typed text is not shown.
            if (suggestions.isNotEmpty() && input.isNotBlank() && suggestions.any { it != input }) {
                SearchSuggestionPanel(
                    query = input,
                    suggestions = suggestions,
                    onSubmit = model::submit,
                )
            }
            // Until a search has been submitted, only history and hot words are shown. The early
            // return skips tabs and results.
            if (!searched) {
                SearchDiscovery(
                    history = history,
                    hotWords = hotWords,
                    onSubmit = model::submit,
                    onClearHistory = model::clearHistory,
                    onRemoveHistory = model::removeHistory,
                )
                return@Column
            }

            TypeTabs(type = type, onTypeChange = model::selectType)
            // Emptiness is judged only by the list of the selected tab.
            val empty = if (type == GroupBuySearchType.DEAL) deals.isEmpty() else stores.isEmpty()
            when {
                // The full-page spinner appears only while the current tab has no results;
                // otherwise refresh and paging show inside the list.
                isLoading && empty -> GroupBuyLoading(Modifier.weight(1f))
                empty -> GroupBuyEmptyView(
                    message = "没有找到「$query」相关的${type.label}",
                    modifier = Modifier.weight(1f),
                    icon = Iconsax.Outline.searchNormal1,
                    actionText = "换个词试试",
                    onAction = { navigator.pop() },
                )
                else -> SearchResults(
                    type = type,
                    deals = deals,
                    stores = stores,
                    listState = listState,
                    isRefreshing = isRefreshing,
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                    onRefresh = model::refresh,
                    onDealClick = { navigator.push(GroupBuyDealDetailScreen(it, "search")) },
                    onStoreClick = { navigator.push(GroupBuyStoreDetailScreen(it)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
