/*
 * Renders a group-buy search page: a top search bar, an optional suggestion panel, a discovery
 * view of history and hot words until a search has run, then deal/store tabs with paged results.
 * GroupBuySearchScreen collects each flow of its screen model as Compose state and hands plain
 * values and the model's method references to the composables below. Input travels up as callbacks
 * and results come back as state. Paging is driven from the screen: a snapshotFlow over one
 * LazyListState calls loadMore near the end, so SearchResults must render with that same
 * listState. Tapping a result pushes a detail screen on the Voyager navigator.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyDealRow
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.Shop
import io.github.rabehx.iconsax.outline.Star1

/**
 * Voyager screen whose constructor arguments seed the search context. Only cityCode, categoryId
 * and initialKeyword reach the model; categoryName is used only to build the hint text.
 */
class GroupBuySearchScreen(
    private val cityCode: String = "",
    private val initialKeyword: String = "",
    private val categoryId: String = "",
    private val categoryName: String = "",
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager Navigator, which is
        // needed for pop and push below.
        val navigator = LocalNavigator.currentOrThrow
        // The tag is built from the city and category codes. The factory block runs only when no
        // model exists yet for this screen and tag, so initialKeyword is read once, when the model
        // is created.
        val model = rememberScreenModel(
            tag = "groupbuy_search:$cityCode:$categoryId",
        ) {
            GroupBuySearchScreenModel(
                initialKeyword = initialKeyword,
                cityCode = cityCode,
                categoryId = categoryId,
            )
        }
        // query is what the bar shows and what the empty message quotes; input is the live typed
        // text that gates the suggestion panel. The two are collected as separate flows.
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
        // One list state shared by the load-more effect and the LazyColumn in SearchResults; the
        // effect watches exactly what the user scrolls.
        val listState = rememberLazyListState()
        // The LaunchedEffect below is keyed only on listState, so it starts once. These wrappers
        // let its long-lived collector read the latest hasMore, isLoadingMore and loadMore without
        // restarting; a plain capture would keep the first values forever.
        val currentHasMore by rememberUpdatedState(hasMore)
        val currentIsLoadingMore by rememberUpdatedState(isLoadingMore)
        val currentLoadMore by rememberUpdatedState(model::loadMore)

        // Load the next page once the last visible item is within three items of the end.
        LaunchedEffect(listState) {
            // The block re-runs whenever the list layout changes and yields the last visible index
            // (or -1 before anything is laid out) paired with the total item count. The total
            // includes the footer item that SearchResults always appends.
            snapshotFlow {
                val info = listState.layoutInfo
                val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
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
            // Autofocus (and so the keyboard) applies only when the screen opens without a
            // keyword. A preset keyword goes straight to results instead.
            SearchTopBar(
                value = query,
                autoFocus = initialKeyword.isBlank(),
                hint = if (categoryName.isNotBlank()) "搜索${categoryName}团购" else "搜索套餐、门店",
                onTextChanged = model::onInputChanged,
                onSubmit = model::submit,
                onCancel = {
                    model.dismissSuggestions()
                    navigator.pop()
                },
            )
            // The panel needs typed text plus at least one suggestion that differs from it.
            // Example: input "noodle" with suggestions ["noodle"] shows nothing, while ["noodle",
            // "noodle soup"] shows both rows.
            if (suggestions.isNotEmpty() && input.isNotBlank() && suggestions.any { it != input }) {
                SearchSuggestionPanel(
                    keyword = input,
                    suggestions = suggestions,
                    onSelect = model::submit,
                )
            }
            // Until a search has run, only the discovery view is shown. return@Column leaves the
            // Column's content lambda, so tabs and results are not composed at all.
            if (!searched) {
                SearchDiscovery(
                    history = history,
                    hotWords = hotWords,
                    onKeywordClick = model::submit,
                    onClearHistory = model::clearHistory,
                    onRemoveHistory = model::removeHistory,
                )
                return@Column
            }

            TypeTabs(type = type, onSelect = model::selectType)
            // Emptiness is judged for the active tab only. A deal search with no deals counts as
            // empty even if stores are loaded.
            val empty = if (type == GroupBuySearchType.DEAL) deals.isEmpty() else stores.isEmpty()
            // Branch order matters. A spinner appears only when loading with nothing to show. An
            // empty list with no load running shows the empty view, whose action pops back.
            // Otherwise the list stays visible during refreshes and page loads, which show their
            // own indicators.
            when {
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

/**
 * Search bar with a back button, a pill-shaped text field and a trailing submit label. It keeps
 * its own copy of the text so typing shows at once, while value from the caller can still
 * overwrite it.
 */
@Composable
internal fun SearchTopBar(
    value: String,
    autoFocus: Boolean,
    hint: String,
    onTextChanged: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // remember has no key, so it captures value only on first composition. Later changes to value
    // reach the field through the effect below.
    var text by remember { mutableStateOf(value) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Runs after composition each time value changes and copies it into the local text. The
    // equality check skips a write when the local text already matches. Typing alone never re-runs
    // this effect, so the user's text is kept until the caller's value actually changes.
    LaunchedEffect(value) {
        if (text != value) {
            text = value
        }
    }
    // requestFocus is made from an effect because it runs after composition, when the
    // FocusRequester is already attached to the text field below.
    LaunchedEffect(autoFocus) {
        if (autoFocus) focusRequester.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg),
    ) {
        // statusBarsPadding sits before height, so the 50dp row is measured below the status bar
        // and the bar's background still extends behind it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(50.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .groupBuyClickable(onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = GroupBuyColors.titleText,
                )
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .background(GroupBuyColors.searchBg, RoundedCornerShape(18.dp))
                    .border(
                        1.5.dp,
                        GroupBuyColors.accent.copy(alpha = 0.55f),
                        RoundedCornerShape(18.dp),
                    )
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.SearchNormal1,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = GroupBuyColors.hintText,
                )
                Spacer(Modifier.width(6.dp))
                // Each edit updates the local text first, then reports the raw, untrimmed text to
                // the caller, which receives every keystroke.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        onTextChanged(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .registerImeTapRegion(),
                    textStyle = TextStyle(color = GroupBuyColors.titleText, fontSize = 13.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            focusManager.clearFocus()
                            onSubmit(text.trim())
                        },
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(GroupBuyColors.accent),
                    decorationBox = { inner ->
                        if (text.isEmpty()) {
                            Text(hint, color = GroupBuyColors.hintText, fontSize = 13.sp)
                        }
                        inner()
                    },
                )
                // The clear button exists only while there is text.
                if (text.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .groupBuyClickable {
                                // Clearing resets the local text, reports an empty edit, drops
                                // focus and then submits an empty string, in that order. The
                                // caller sees both the input change and the submit.
                                text = ""
                                onTextChanged("")
                                focusManager.clearFocus()
                                onSubmit("")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.CloseCircle,
                            contentDescription = "清空",
                            modifier = Modifier.size(16.dp),
                            tint = GroupBuyColors.hintText,
                        )
                    }
                }
            }
            // The trailing label does exactly what the keyboard search action does.
            Text(
                text = "搜索",
                modifier = Modifier
                    .groupBuyClickable {
                        focusManager.clearFocus()
                        onSubmit(text.trim())
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = GroupBuyColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Half-dp divider separating the bar from whatever the caller places below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider),
        )
    }
}

/**
 * Lists suggestion rows; tapping a row passes its text straight to onSelect.
 */
@Composable
internal fun SearchSuggestionPanel(
    keyword: String,
    suggestions: List<String>,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg),
    ) {
        // At most the first eight suggestions are shown, whatever the list length.
        suggestions.take(8).forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .groupBuyClickable { onSelect(item) }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.SearchNormal1,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = GroupBuyColors.hintText,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = item,
                    modifier = Modifier.weight(1f),
                    color = GroupBuyColors.titleText,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The divider is inset 38dp, the row's 16dp start padding plus the 14dp icon plus the
            // 8dp spacer, so it lines up with the suggestion text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 38.dp)
                    .height(0.5.dp)
                    .background(GroupBuyColors.divider),
            )
        }
    }
    // This divider is outside the Column, so it is emitted into the caller's layout right below
    // the panel.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(GroupBuyColors.divider),
    )
}

/**
 * Shown before any search. It offers history chips, hot-word chips and a prompt when both lists
 * are empty. Every chip tap is handed to onKeywordClick.
 */
@Composable
internal fun SearchDiscovery(
    history: List<String>,
    hotWords: List<String>,
    onKeywordClick: (String) -> Unit,
    onClearHistory: () -> Unit,
    onRemoveHistory: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        // The history block, header included, is composed only when there is history. Its "clear
        // all" action calls onClearHistory.
        if (history.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("搜索历史", color = GroupBuyColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text(
                    text = "清空",
                    modifier = Modifier
                        .groupBuyClickable(onClearHistory)
                        .padding(4.dp),
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Chips sit in one horizontally scrolling row rather than wrapping; long histories
            // scroll sideways.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                history.forEach { item ->
                    Row(
                        modifier = Modifier
                            .background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the text part of a chip is clickable for search, so tapping the
                        // close icon beside it removes that entry without also searching it.
                        Text(
                            text = item,
                            modifier = Modifier
                                .groupBuyClickable { onKeywordClick(item) }
                                .padding(end = 4.dp),
                            color = GroupBuyColors.subText,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .groupBuyClickable { onRemoveHistory(item) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.CloseCircle,
                                contentDescription = "删除",
                                modifier = Modifier.size(13.dp),
                                tint = GroupBuyColors.hintText,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        if (hotWords.isNotEmpty()) {
            Text("热门搜索", color = GroupBuyColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The index is used only for colour: the first three hot words (indices 0, 1 and
                // 2) get the accent colour, the rest the secondary text colour.
                hotWords.forEachIndexed { index, item ->
                    Text(
                        text = item,
                        modifier = Modifier
                            .background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                            .groupBuyClickable { onKeywordClick(item) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (index < 3) GroupBuyColors.accent else GroupBuyColors.subText,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        // The prompt appears only when both history and hot words are empty. Its Box fills the
        // rest of the Column and centres the text there.
        if (history.isEmpty() && hotWords.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "搜索你想吃的、想玩的团购套餐",
                    color = GroupBuyColors.hintText,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * One equal-width tab per GroupBuySearchType entry, so a new enum entry adds a tab automatically.
 * Tapping a tab reports that entry, even if it is already selected.
 */
@Composable
internal fun TypeTabs(
    type: GroupBuySearchType,
    onSelect: (GroupBuySearchType) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(GroupBuyColors.cardBg),
        verticalAlignment = Alignment.Top,
    ) {
        GroupBuySearchType.entries.forEach { item ->
            val selected = item == type
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .groupBuyClickable { onSelect(item) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // item.label is the tab text, the same label the empty message uses.
                Text(
                    text = item.label,
                    color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                )
                Spacer(Modifier.height(4.dp))
                // The indicator is always composed. Unselected tabs paint it in the card colour,
                // so it is invisible but still takes space, and labels do not shift when the
                // selection changes.
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(2.5.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (selected) GroupBuyColors.accent else GroupBuyColors.cardBg),
                )
            }
        }
    }
    // Like the suggestion panel, this divider is emitted into the caller's layout beneath the tab
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(GroupBuyColors.divider),
    )
}

/**
 * Pull-to-refresh list of either deals or stores, depending on type, followed by one footer item.
 * Taps report the item's id.
 */
@Composable
internal fun SearchResults(
    type: GroupBuySearchType,
    deals: List<GroupBuyDealCard>,
    stores: List<GroupBuyStore>,
    listState: LazyListState,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onRefresh: () -> Unit,
    onDealClick: (String) -> Unit,
    onStoreClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            if (type == GroupBuySearchType.DEAL) {
                // Items are addressed by index into the list passed in. Only the active tab's list
                // is composed.
                items(deals.size) { index ->
                    val deal = deals[index]
                    GroupBuyDealRow(
                        item = deal,
                        onClick = { onDealClick(deal.dealId) },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    )
                }
            } else {
                items(stores.size) { index ->
                    val store = stores[index]
                    StoreResultRow(
                        store = store,
                        onClick = { onStoreClick(store.id) },
                    )
                }
            }
            // The footer is always present, which is why the screen's load-more check counts one
            // more item than the visible result rows.
            item {
                GroupBuyLoadMoreFooter(
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                    isEmpty = if (type == GroupBuySearchType.DEAL) deals.isEmpty() else stores.isEmpty(),
                )
            }
        }
    }
}

/**
 * Card for one store result: cover image, name, rating, business status, distance, address and
 * on-sale deal count.
 */
@Composable
internal fun StoreResultRow(
    store: GroupBuyStore,
    onClick: () -> Unit,
) {
    // Modifier order shapes the card: the outer padding spaces cards apart, clip rounds both the
    // background and the click ripple, and the final padding sits inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(GroupBuyColors.cardBg)
            .groupBuyClickable(onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn first, with the image on top, so it shows through wherever
            // the image has not painted.
            GroupBuyCoverPlaceholder(
                modifier = Modifier.fillMaxSize(),
                iconSize = 24.dp,
            )
            AsyncImage(
                model = store.cover,
                contentDescription = store.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A blank store name falls back to a fixed label, so the title line always has text.
            val storeName = store.name.ifBlank { "团购门店" }
            Text(
                text = storeName,
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stars and rating text appear only for a positive rating, so a zero rating shows
                // no star.
                if (store.rating > 0) {
                    Icon(
                        imageVector = Iconsax.Outline.Star1,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = GroupBuyColors.star,
                    )
                    Spacer(Modifier.width(2.dp))
                    Text(groupBuyRatingText(store.rating), color = GroupBuyColors.star, fontSize = 11.sp)
                    Spacer(Modifier.width(6.dp))
                }
                // The business-status tag is always shown; only its text depends on the store's
                // status.
                GroupBuyTag(groupBuyBusinessStatusText(store.businessStatus))
                Spacer(Modifier.width(5.dp))
                // The distance text is dropped when the formatted label comes back blank.
                val distance = groupBuyDistanceLabel(store.distanceM)
                if (distance.isNotBlank()) {
                    Text(distance, color = GroupBuyColors.hintText, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            // A blank address shows placeholder text instead, limited to two lines.
            Text(
                text = store.address.ifBlank { "地址待更新" },
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The deal-count line and its spacer appear only when the store has at least one deal.
            if (store.dealCount > 0) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Iconsax.Outline.Shop,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = GroupBuyColors.hintText,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text("${store.dealCount} 个在售套餐", color = GroupBuyColors.hintText, fontSize = 11.sp)
                }
            }
        }
    }
}
