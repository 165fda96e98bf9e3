/*
 * Renders the favorites screen: a top bar, type tabs, a search box and a pull-to-refresh list
 * whose content depends on the type selected in FavoritesScreenModel. With no type selected,
 * ordinary and group-buy favorites are merged into one time-sorted list. The group-buy type shows
 * only group-buy favorites with paged loading, and any other type shows the model's filtered
 * ordinary items. Cards never delete directly: they park the item in a pending state, and a
 * confirmation dialog drawn after the main column calls the model's delete and then clears that
 * state. Tab and search input flow into the model through selectType and setSearchQuery, and its
 * StateFlows drive recomposition back.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Voyager screen whose Content takes all list data and loading flags from a single
 * FavoritesScreenModel.
 */
class FavoriteScreen : Screen {
    @Composable
    override fun Content() {
        val focusManager = LocalFocusManager.current
        // rememberScreenModel ties the model to this screen, so recomposition and tab switches
        // reuse the same instance and its loaded data.
        val model = rememberScreenModel { FavoritesScreenModel() }
        val isLoading by model.isLoading.collectAsState()
        val selectedType by model.selectedType.collectAsState()
        val searchQuery by model.searchQuery.collectAsState()
        // A plain call rather than a collected flow, so it is recomputed on each recomposition of
        // Content, which the collected states above trigger when they change.
        val items = model.filteredItems()
        val groupBuyItems by model.groupBuyItems.collectAsState()
        val groupBuyLoadingMore by model.groupBuyLoadingMore.collectAsState()
        val groupBuyHasMore by model.groupBuyHasMore.collectAsState()
        val groupBuyLoaded by model.groupBuyLoaded.collectAsState()
        // The literal "groupbuy" picks the group-buy-only branch, and null means the "all" tab,
        // because FavoriteTypeTabs turns the "all" key into null before calling selectType.
        val isGroupBuy = selectedType == "groupbuy"
        val isAll = selectedType == null
        // Attached only to the group-buy LazyColumn so GroupBuyLoadMoreEffect can watch its scroll
        // position; the other two lists keep their own default state.
        val listState = rememberLazyListState()
        // A non-null value here shows the delete dialog for that item; ordinary and group-buy
        // favorites use separate slots because they are different types and go to different delete
        // methods.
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

            // Only isLoading drives the refresh indicator, so paging more group-buy items does not
            // show it; a pull reloads through loadList whichever branch is visible.
            PullToRefreshBox(
                isRefreshing = isLoading,
                onRefresh = { model.loadList() },
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                if (isGroupBuy) {
                    // Read inside this branch so the search filter for group-buy items is only
                    // computed when that tab is shown.
                    val filteredGroupBuy = model.filteredGroupBuyItems()
                    // Asks the model for the next page via loadMoreGroupBuy; hasMore and
                    // isLoadingMore are passed so the effect can hold back while a page is in
                    // flight or none remain.
                    GroupBuyLoadMoreEffect(
                        listState = listState,
                        hasMore = groupBuyHasMore,
                        isLoadingMore = groupBuyLoadingMore,
                        onLoadMore = { model.loadMoreGroupBuy() }
                    )

                    // Requiring groupBuyLoaded keeps the empty message from flashing before the
                    // first group-buy page arrives; until then the list below renders with only
                    // its header row.
                    if (filteredGroupBuy.isEmpty() && !isLoading && groupBuyLoaded) {
                        // The message tells apart having no group-buy favorites at all (the
                        // unfiltered list is empty) from a search that matched none of them.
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
                            // Fixed key so this header row never collides with item keys; it opens
                            // a separate screen that groups group-buy favorites by deal and store.
                            item(key = "gb_all") { Text("按套餐 / 门店查看团购收藏 ›", color = Color(0xFF6B7280), fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clickable { AppNavigator.push(com.telravo.app.features.groupbuy.GroupBuyFavoritesScreen()) }.padding(vertical = 4.dp)) }
                            // Keys join target type and id, so a deal and a store that share the
                            // same id still get distinct keys.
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
                    // Merges both kinds into one list sorted by time; time labels are formatted
                    // here through model::formatTime and carried on each entry instead of being
                    // formatted per row.
                    val entries = favoriteEntriesSortedByTime(items, filteredGB, model::formatTime)

                    // Unlike the group-buy branch, this does not wait for groupBuyLoaded, so the
                    // empty message can appear once ordinary loading ends even if group-buy items
                    // are still pending.
                    if (entries.isEmpty() && !isLoading) {
                        FavoriteEmptyState("还没有收藏的内容")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Each entry supplies its own key, which must stay unique across both
                            // kinds of favorite within the merged list.
                            items(entries, key = { it.key }) { entry ->
                                when (entry) {
                                    is FavoriteListEntry.Normal -> {
                                        val item = entry.item
                                        // Only "circle" favorites are tappable and open
                                        // BubbleCircleScreen with the item's url; for other types
                                        // onClick is null, which disables the card's click.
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
                    // Shown only once loading has ended; during a load an empty list stays visible
                    // under the refresh indicator.
                    FavoriteEmptyState()
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keyed by id, so rows keep their identity when search or deletion changes
                        // the list.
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

        // Placed after the Column so the dialog draws above the list; confirm starts the delete
        // and then clears the pending item, while dismiss only clears it and leaves the favorite
        // untouched.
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

        // Same confirm flow as above, routed to deleteGroupBuyItem for group-buy favorites.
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

/** 类型筛选项：第一项为「全部」（对应 selectedType == null） */
private val favoriteTypeTabs = listOf(
    "all" to "全部",
    "text" to "文字",
    "voice" to "语音",
    "image" to "图片",
    "video" to "视频",
    "link" to "链接",
    "circle" to "动态",
    GROUP_BUY_TYPE to "团购",
)

@Composable
private fun FavoriteTopBar() {
    // statusBarsPadding keeps the bar's content below the system status bar while the white
    // background still extends behind it.
    Row(
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
            Text("←", fontSize = 20.sp, color = Color(0xFF1F2937))
        }
        Text(
            "我的收藏",
            modifier = Modifier.weight(1f),
            color = Color(0xFF1F2937),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Matches the 40dp back button so the weighted title is centred on the full width, not
        // shifted right by the button.
        Spacer(Modifier.width(40.dp))
    }
}

@Composable
private fun FavoriteTypeTabs(selectedType: String?, onSelectType: (String?) -> Unit) {
    // Rebuilt only when the selection or the callback changes, so unrelated recompositions reuse
    // the same chip renderer.
    val chip = remember(selectedType, onSelectType) {
        // Maps the null "all" state to the "all" key for display, and maps a tap on "all" back to
        // null so the model's null means every type.
        FavoriteTypeTabsItem(favoriteTypeTabs, selectedType ?: "all") { onSelectType(if (it == "all") null else it) }
    }
    LazyRow(
        Modifier.fillMaxWidth().background(Color.White).padding(vertical = 8.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One lazy item per tab entry; the chip renderer gets the item scope and the index and
        // looks up that tab itself.
        items(favoriteTypeTabs.size) { index -> chip(this, index) }
    }
}

@Composable
private fun FavoriteSearchBar(searchQuery: String, onSearchQueryChange: (String) -> Unit) {
    // Modifier order matters: the first padding leaves a white strip around the field, and the
    // later clip and grey background form the rounded pill inside it.
    Box(
        Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(18.dp)).background(Color(0xFFF3F4F6)).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A placeholder drawn under the text field in the same Box, shown only while the query is
        // empty, because BasicTextField has no built-in hint.
        if (searchQuery.isEmpty()) Text("搜索收藏内容", color = Color(0xFF9CA3AF), fontSize = 14.sp)
        BasicTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = Color(0xFF111827), fontSize = 14.sp),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun FavoriteEmptyState(message: String = "还没有收藏的内容") {
    // Fills the remaining space so the message sits centred in the list area; callers pass a
    // different message to distinguish no favorites from no search matches.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = Color(0xFF9CA3AF), fontSize = 14.sp)
    }
}

@Composable
private fun FavoriteCard(item: FavoriteItem, timeText: String, onDelete: () -> Unit, onClick: (() -> Unit)?) {
    // The click is enabled only when onClick is non-null, so cards without a target give no ripple
    // or response.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(enabled = onClick != null) { onClick?.invoke() }.padding(14.dp)
    ) {
        // Falls back through title, then content, then desc, skipping blank values: with a blank
        // title and content "hi", the card shows "hi"; if all three are blank it shows the blank
        // desc.
        val text = item.title.ifBlank { item.content.ifBlank { item.desc } }
        // Caps long favorites at three lines with an ellipsis so cards keep a bounded height in
        // the list.
        Text(text, color = Color(0xFF111827), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(timeText, color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text("删除", color = Color(0xFFE53935), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete))
        }
    }
}

@Composable
private fun GroupBuyFavoriteCard(
    item: GroupBuyFavoriteItem,
    createTimeText: String,
    onDelete: () -> Unit,
    onDealClick: (String) -> Unit,
    onStoreClick: (String) -> Unit,
) {
    // Either nested object may be null, so every field read below falls back to the other object
    // or to a fixed text.
    val deal = item.deal
    val store = item.store
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable {
                // A deal opens its detail, a store its page; the target id stands in when the nested card is missing.
                if (item.targetType == "store") onStoreClick(store?.id ?: item.targetId) else onDealClick(deal?.dealId ?: item.targetId)
            }
            .padding(14.dp)
    ) {
        // The title prefers the deal's title, then the store's name, then a fixed label, so a card
        // whose nested data is missing still shows text.
        Text(
            deal?.title ?: store?.name ?: "团购收藏",
            color = Color(0xFF111827), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // A deal shows its store name and a store shows its address; the line and its spacer are
        // left out entirely when that value is null or blank.
        val sub = deal?.storeName ?: store?.address
        if (!sub.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(sub, color = Color(0xFF6B7280), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(createTimeText, color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // This inner clickable handles taps on the delete text, so they ask for confirmation
            // instead of opening the deal or store through the card's own click.
            Text("删除", color = Color(0xFFE53935), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete))
        }
    }
}
