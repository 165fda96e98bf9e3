/*
 * Shows the deals that one merchant has on sale, in a paged list with pull-to-refresh. Content
 * gets a screen model keyed by merchant id and collects its state flows. It then picks a loading
 * view, an empty view or the deal list. A long-lived effect watches the list layout and asks the
 * model for the next page near the end. Tapping a row pushes the deal detail screen.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.ui.unit.dp
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealRow
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ticket
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 商家在售套餐页。
 */
class GroupBuyMerchantDealsScreen(
    private val merchantId: String,
    private val merchantName: String = ""
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes merchantId, so each merchant gets its own model instance. Two instances
        // of this screen for different merchants therefore never share deals or paging state.
        val screenModel = rememberScreenModel(
            tag = "groupbuy_merchant_deals:$merchantId"
        ) { GroupBuyMerchantDealsScreenModel(merchantId) }

        val deals by screenModel.deals.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isRefreshing by screenModel.isRefreshing.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val listState = rememberLazyListState()
        // The load-more effect is keyed only on listState, so it keeps running across
        // recompositions. Without these updated-state wrappers, its collector would keep seeing
        // the hasMore, isLoadingMore and loadMore it captured on first composition.
        val currentHasMore by rememberUpdatedState(hasMore)
        val currentIsLoadingMore by rememberUpdatedState(isLoadingMore)
        val currentLoadMore by rememberUpdatedState(screenModel::loadMore)

        // Load the next page once the last visible item is within 3 of the end
        LaunchedEffect(listState) {
            // The flow emits the pair of last visible index and total item count, with -1 when
            // nothing is laid out yet. distinctUntilChanged drops scroll frames that leave the
            // pair unchanged, so loadMore is not called again and again at the same position.
            snapshotFlow {
                val layoutInfo = listState.layoutInfo
                val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                lastVisible to layoutInfo.totalItemsCount
            }
                .distinctUntilChanged()
                .collect { (lastVisible, totalCount) ->
                    if (totalCount > 0 && lastVisible >= totalCount - 3 && currentHasMore && !currentIsLoadingMore) {
                        currentLoadMore()
                    }
                }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)
        ) {
            // merchantName defaults to an empty string. A blank name falls back to the fixed
            // title.
            GroupBuyTopBar(
                title = merchantName.ifBlank { "团购套餐" },
                onBack = { navigator.pop() }
            )

            // The branch order matters. A first load with no deals shows the spinner rather than
            // the empty view. The empty view needs loaded to be true. Every other state, including
            // a refresh over existing deals, keeps the list on screen.
            when {
                isLoading && deals.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                // The action button calls retry on the model, so the user can reload from the
                // empty state.
                loaded && deals.isEmpty() -> GroupBuyEmptyView(
                    message = "该商家暂无在售套餐",
                    icon = Iconsax.Outline.ticket,
                    hint = "商家上新后会显示在这里",
                    actionText = "刷新",
                    modifier = Modifier.weight(1f),
                    onAction = screenModel::retry
                )
                else -> MerchantDealList(
                    deals = deals,
                    listState = listState,
                    isRefreshing = isRefreshing,
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                    onRefresh = screenModel::refresh,
                    onDealClick = { dealId ->
                        navigator.push(GroupBuyDealDetailScreen(dealId, "merchant_card"))
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/** 商家在售套餐列表：下拉刷新，末尾显示加载更多页尾。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MerchantDealList(
    deals: List<GroupBuyDealCard>,
    listState: LazyListState,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onRefresh: () -> Unit,
    onDealClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The refresh indicator follows the model's isRefreshing flag, and pulling the list calls
    // onRefresh.
    PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying rows by dealId lets Compose keep row state and scroll position when pages are
            // appended or the list is refreshed. LazyColumn requires these keys to be unique.
            items(deals, key = { it.dealId }) { deal ->
                GroupBuyDealRow(item = deal, onClick = { onDealClick(deal.dealId) })
            }
            // The footer is always one extra item after the deals. This is why the load threshold
            // above is measured against deals.size + 1.
            item { GroupBuyLoadMoreFooter(isLoadingMore = isLoadingMore, hasMore = hasMore, isEmpty = deals.isEmpty()) }
        }
    }
}
