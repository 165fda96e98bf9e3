package com.telravo.app.features.profile.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.FavoriteItem
import com.telravo.app.api.model.GroupBuyFavoriteItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.chat.widgets.message_type.VoiceMessagePlayerController
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyLoadMoreEffect
import com.telravo.app.features.groupbuy.GroupBuyStoreDetailScreen

class FavoriteScreen : Screen {
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current
        val model = rememberScreenModel { FavoritesScreenModel() }
        val isLoading by model.isLoading.collectAsState()
        val selectedType by model.selectedType.collectAsState()
        val searchQuery by model.searchQuery.collectAsState()
        // This is recomputed on every recomposition instead of being collected as a flow.
        val items = model.filteredItems()
        val groupBuyItems by model.groupBuyItems.collectAsState()
        val groupBuyLoadingMore by model.groupBuyLoadingMore.collectAsState()
        val groupBuyHasMore by model.groupBuyHasMore.collectAsState()
        val groupBuyLoaded by model.groupBuyLoaded.collectAsState()
        // "groupbuy" selects the group-buy tab and null selects the combined "all" tab. Any other
        // value shows the normal favorites list, filtered by that type.
        val isGroupBuy = selectedType == "groupbuy"
        val isAll = selectedType == null
        val listState = rememberLazyListState()
        // The two item types use separate pending slots. A non-null value shows its confirm
        // dialog, and confirming or dismissing clears it.
        var pendingDelete by remember { mutableStateOf<FavoriteItem?>(null) }
        var pendingGroupBuyDelete by remember { mutableStateOf<GroupBuyFavoriteItem?>(null) }

        // Stop any voice playback when leaving the screen
        DisposableEffect(Unit) {
            onDispose {
                VoiceMessagePlayerController.stop()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
                .clearFocusOnTap(focusManager),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FavoriteTopBar()
            FavoriteTypeTabs(
                selectedType = selectedType,
                onSelectType = model::selectType
            )
            FavoriteSearchBar(
                searchQuery = searchQuery,
                onSearchQueryChange = model::setSearchQuery
            )

            // weight(1f) lets the refreshable area take the height left below the bars. The
            // indicator follows isLoading, so it also shows during loads started elsewhere.
            PullToRefreshBox(
                isRefreshing = isLoading,
                onRefresh = { model.loadList() },
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                if (isGroupBuy) {
                    val filteredGroupBuy = model.filteredGroupBuyItems()
                    // Only the group-buy list binds listState, so this load-more effect watches
                    // that list alone.
                    GroupBuyLoadMoreEffect(
                        listState = listState,
                        hasMore = groupBuyHasMore,
                        isLoadingMore = groupBuyLoadingMore,
                        onLoadMore = { model.loadMoreGroupBuy() }
                    )

                    // Waiting for groupBuyLoaded keeps the empty message from showing before the
                    // first page arrives. The text tells "nothing saved" apart from "search
                    // matched nothing".
                    if (filteredGroupBuy.isEmpty() && !isLoading && groupBuyLoaded) {
                        FavoriteEmptyState(
                            if (groupBuyItems.isEmpty()) "还没有收藏的团购" else "没有找到相关的收藏内容"
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Lazy keys must be unique within the list. Pairing targetType with
                            // targetId keeps an equal id under two target types from colliding.
                            items(filteredGroupBuy, key = { "gb_${it.targetType}_${it.targetId}" }) { item ->
                                val createTimeText = model.formatTime(item.createTime)
                                GroupBuyFavoriteCard(
                                    item = item,
                                    createTimeText = createTimeText,
                                    onDelete = { pendingGroupBuyDelete = item },
                                    onDealClick = { dealId -> AppNavigator.push(GroupBuyDealDetailScreen(dealId, "favorite")) },
                                    onStoreClick = { storeId -> AppNavigator.push(GroupBuyStoreDetailScreen(storeId)) }
                                )
                            }
                        }
                    }
                } else if (isAll) {
                    val filteredGB = model.filteredGroupBuyItems()
                    // Normal and group-buy favorites are merged into one time-ordered list. Each
                    // entry's time label is formatted here, once per entry.
                    val entries = favoriteEntriesSortedByTime(items, filteredGB, model::formatTime)

                    // Unlike the group-buy tab, this empty check does not wait for groupBuyLoaded.
                    if (entries.isEmpty() && !isLoading) {
                        FavoriteEmptyState("还没有收藏的内容")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // entry.key must stay unique across both entry kinds, or LazyColumn
                            // rejects the list.
                            items(entries, key = { it.key }) { entry ->
                                when (entry) {
                                    is FavoriteListEntry.Normal -> {
                                        val item = entry.item
                                        FavoriteCard(
                                            item = item,
                                            timeText = entry.timeLabel,
                                            onDelete = { pendingDelete = item },
                                            onClick = if (item.type == "circle") {
                                                { AppNavigator.push(BubbleCircleScreen(item.url)) }
                                            } else null
                                        )
                                    }
                                    is FavoriteListEntry.GroupBuy -> {
                                        val gb = entry.item
                                        GroupBuyFavoriteCard(
                                            item = gb,
                                            createTimeText = entry.timeLabel,
                                            onDelete = { pendingGroupBuyDelete = gb },
                                            onDealClick = { dealId -> AppNavigator.push(GroupBuyDealDetailScreen(dealId, "favorite")) },
                                            onStoreClick = { storeId -> AppNavigator.push(GroupBuyStoreDetailScreen(storeId)) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else if (items.isEmpty() && !isLoading) {
                    FavoriteEmptyState()
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(items, key = { it.id }) { item ->
                            val timeText = model.formatTime(item.createTime)
                            FavoriteCard(
                                item = item,
                                timeText = timeText,
                                onDelete = {
                                    pendingDelete = item
                                },
                                onClick = if (item.type == "circle") {
                                    { AppNavigator.push(BubbleCircleScreen(item.url)) }
                                } else null
                            )
                        }
                    }
                }
            }
        }

        // The dialog is placed after the Column so it is drawn over the list. The delete is issued
        // first, then the pending slot is cleared.
        pendingDelete?.let { item ->
            IosConfirmDialog(
                title = "删除收藏",
                message = "确定要删除这条收藏吗？",
                confirmText = "删除",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    model.deleteItem(item)
                    pendingDelete = null
                },
                onDismiss = {
                    pendingDelete = null
                }
            )
        }

        // This mirrors the normal-item dialog but routes the confirm to deleteGroupBuyItem.
        pendingGroupBuyDelete?.let { item ->
            IosConfirmDialog(
                title = "删除收藏",
                message = "确定要删除这条收藏吗？",
                confirmText = "删除",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    model.deleteGroupBuyItem(item)
                    pendingGroupBuyDelete = null
                },
                onDismiss = {
                    pendingGroupBuyDelete = null
                }
            )
        }
    }
}
