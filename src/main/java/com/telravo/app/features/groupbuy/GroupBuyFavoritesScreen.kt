/*
 * Shows the user's saved group-buy favorites as a paged list that a tab row filters to all items,
 * deals only or stores only. The screen collects state flows from a screen model created for the
 * initial tab and chooses between a spinner, an error-with-retry view, an empty message or the
 * list. It passes the list's scroll state and the model's loadMore to a load-more effect, and asks
 * the model for a silent refresh through a return hook. FavoriteCard sends each item to a deal
 * row, a store row or an unavailable notice. Taps push the deal or store detail screen onto the
 * navigator.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyFavoriteItem
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * Screen whose only constructor state is initialTab. The empty default matches the first key in
 * GroupBuyFavoriteTabs, so the list opens on the all tab.
 */
class GroupBuyFavoritesScreen(
    private val initialTab: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes initialTab, so screens opened on different starting tabs get different
        // model keys; the factory lambda runs only when no model exists yet for that key.
        val screenModel = rememberScreenModel(tag = "groupbuy_favorites:$initialTab") {
            GroupBuyFavoritesScreenModel(initialTab)
        }
        // Each value below is read through a delegate, so any emission from the model recomposes
        // this screen with the new snapshot.
        val items by screenModel.items.collectAsState()
        val activeTab by screenModel.tab.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val error by screenModel.errorMessage.collectAsState()
        val listState = rememberLazyListState()

        // Gets the same listState that the LazyColumn below uses, so the scroll position it sees
        // is that of the favorites list. It also gets the current hasMore and isLoadingMore flags
        // and the model's loadMore as its callback.
        GroupBuyLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore,
        )
        // Uses refreshSilently rather than loadFirstPage, which the error view's retry button
        // calls.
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
                // The first true branch wins, and every special view needs an empty list. If items
                // exist, the list shows even while loading or after an error, so a refresh keeps
                // the old rows on screen. With no items: loading gives a spinner, then a non-blank
                // error gives a retry view, then loaded gives the empty message, and otherwise a
                // spinner shows again.
                when {
                    isLoading && items.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    // An error only replaces the content when nothing is cached. The retry action
                    // reloads from the first page.
                    error.isNotBlank() && items.isEmpty() -> GroupBuyEmptyView(
                        message = error,
                        icon = Iconsax.Outline.heart,
                        actionText = "重新加载",
                        modifier = Modifier.weight(1f),
                        onAction = { screenModel.loadFirstPage() },
                    )
                    // loaded separates "fetched and truly empty" from "not fetched yet". An empty
                    // list with loaded false falls through to the spinner below.
                    items.isEmpty() && loaded -> GroupBuyEmptyView(
                        message = "还没有收藏的团购",
                        icon = Iconsax.Outline.heart,
                        modifier = Modifier.weight(1f),
                    )
                    // Covers the case where there are no items, nothing is loading, no error is
                    // set and loaded is false.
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
                        // The footer is always the last list item, after every favorite row.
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

/**
 * The keys are compared with the model's tab value to mark the selected tab. An empty key stands
 * for all favorites, and "deal" and "store" narrow the list.
 */
private val GroupBuyFavoriteTabs = listOf(
    GroupBuyTradeTab("", "全部"),
    GroupBuyTradeTab("deal", "套餐"),
    GroupBuyTradeTab("store", "门店"),
)

/**
 * Picks one layout per favorite. A present deal wins even if a store is also present. With
 * neither, a card that can't be clicked shows an offline notice. A targetType of "store" gives the
 * store wording, and any other value, including blank, gives the deal wording.
 */
@Composable
internal fun FavoriteCard(
    item: GroupBuyFavoriteItem,
    onDealClick: (String) -> Unit,
    onStoreClick: (String) -> Unit,
) {
    val deal = item.deal
    val store = item.store
    if (deal != null) {
        DealFavoriteRow(deal) { onDealClick(deal.dealId) }
    } else if (store != null) {
        StoreFavoriteRow(store) { onStoreClick(store.id) }
    } else {
        GroupBuyTradeCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (item.targetType == "store") "门店已下线" else "套餐已下线",
                    modifier = Modifier.weight(1f),
                    color = GroupBuyColors.hintText,
                    fontSize = 13.sp,
                )
                GroupBuyTag("不可查看")
            }
        }
    }
}

/**
 * Clickable deal card: a 76dp cover on the left; title, optional store name and price line on the
 * right.
 */
@Composable
private fun DealFavoriteRow(card: GroupBuyDealCard, onClick: () -> Unit) {
    GroupBuyTradeCard(Modifier.groupBuyClickable(onClick)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn first and the image above it in the Box, so the
                // placeholder shows wherever the image draws nothing, for example while it loads.
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(
                    model = card.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Up to two lines, with a generic label if the title is blank.
                Text(
                    text = card.title.ifBlank { "团购套餐" },
                    color = GroupBuyColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The store name and its spacer are left out together, so a blank name leaves no
                // gap.
                if (card.storeName.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = card.storeName,
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // Prices are in cents. For example, a sale price of 1990 with an original of
                    // 2990 shows a struck-through original beside the sale price. An original of
                    // 1990 or 0 shows only the sale price.
                    GroupBuyPriceText(card.salePriceCents)
                    if (card.originalPriceCents > card.salePriceCents && card.originalPriceCents > 0) {
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = groupBuyPrice(card.originalPriceCents),
                            modifier = Modifier.padding(bottom = 2.dp),
                            color = GroupBuyColors.hintText,
                            fontSize = 10.sp,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                    // This weighted spacer takes the free width, which pushes the stock tag to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    // Stock at or below zero shows the sold-out tag instead of the sold count. For
                    // example, stock 0 with soldCount 500 still reads as sold out.
                    if (card.stock <= 0) {
                        GroupBuyTag("已售罄")
                    } else {
                        GroupBuyTag(groupBuySoldLabel(card.soldCount))
                    }
                }
            }
        }
    }
}

/**
 * Clickable store card with the same cover size and column layout as the deal row.
 */
@Composable
private fun StoreFavoriteRow(store: GroupBuyStore, onClick: () -> Unit) {
    GroupBuyTradeCard(Modifier.groupBuyClickable(onClick)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(
                    model = store.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only one line, unlike the deal title's two, with a generic store label if the
                // name is blank.
                Text(
                    text = store.name.ifBlank { "门店" },
                    color = GroupBuyColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The address and its spacer appear only when the address is not blank.
                if (store.address.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = store.address,
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The business-status tag always shows.
                    GroupBuyTag(groupBuyBusinessStatusText(store.businessStatus))
                    // The distance and rating tags each need a value above zero. A distance or
                    // rating of 0 adds no tag and no spacer.
                    if (store.distanceM > 0) {
                        Spacer(Modifier.width(6.dp))
                        GroupBuyTag(groupBuyDistanceLabel(store.distanceM))
                    }
                    if (store.rating > 0) {
                        Spacer(Modifier.width(6.dp))
                        // The rating tag uses the star color on the tag background, which sets it
                        // apart from the plain tags before it.
                        GroupBuyTag("${groupBuyRatingText(store.rating)} 分", color = GroupBuyColors.star, background = GroupBuyColors.tagBg)
                    }
                }
            }
        }
    }
}
