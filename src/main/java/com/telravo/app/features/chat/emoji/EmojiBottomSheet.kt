/*
 * Builds the chat emoji panel in Compose: a fixed-height area with a tab bar (search, small
 * emojis, animated emojis, liked) above a grid for the chosen tab. EmojiPanel wraps
 * EmojiSheetContent. EmojiSheetContent reads the packs, favorites, per-URL download states and a
 * pending favorite upload from EmojiResourceManager flows, and routes them into EmojiGrid,
 * EmojiCategoryGrid or LikeGridWithAddButton. Every grid draws its cells with EmojiGridItem, which
 * picks a placeholder, spinner, image or text fallback from a DownloadState. Taps go back to the
 * caller through onEmojiClick. Long presses in the liked grid open a dialog that removes or adds a
 * favorite in a coroutine tied to the sheet.
 */
package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.ChatTheme
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.EmojiPack
import com.telravo.app.api.model.isSmallPack
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.boldline.add
import io.github.rabehx.iconsax.linear.warning2
import io.github.rabehx.iconsax.outline.emojiNormal
import io.github.rabehx.iconsax.outline.searchNormal1
import kotlinx.coroutines.launch
import kotlin.math.ceil
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.grid.LazyGridScope
import io.github.rabehx.iconsax.outline.add
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.heart
import kotlinx.coroutines.CoroutineScope

private const val TAB_KEY_BIG = "cat_big"
private const val TAB_KEY_SMALL = "cat_small"
private const val TAB_LABEL_BIG = "动态表情"
private const val TAB_LABEL_SMALL = "表情"
/**
 * Fixed content height for EmojiPanel. The divider and the navigation-bar padding are added on top
 * of it, so the whole panel is taller than this.
 */
private val EMOJI_PANEL_HEIGHT = 300.dp
/**
 * Upper bound on a tab label's width. EmojiTabBar cuts longer labels to one line with an ellipsis.
 */
private val TAB_LABEL_MAX_WIDTH = 96.dp

/**
 * 表情面板：顶部一条分隔线，下方为固定高度的表情内容。
 */
@Composable
fun EmojiPanel(
    onEmojiClick: (EmojiItemUI) -> Unit,
    onAddFavoriteClick: () -> Unit = {}
) {
    // White column that pads for the navigation bar, so the bottom grid rows are not drawn under
    // the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 1dp line in the input bar's border color separates the panel from whatever is above
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ChatTheme.InputBar.fieldBorder)
        )
        // Embedded use: fixed height, square top corners and no title row. showTitle and
        // topCornerRadius let the same content also be drawn with a title and rounded top corners.
        EmojiSheetContent(
            heightModifier = Modifier.height(EMOJI_PANEL_HEIGHT),
            topCornerRadius = 0.dp,
            showTitle = false,
            onEmojiClick = onEmojiClick,
            onAddFavoriteClick = onAddFavoriteClick
        )
    }
}

// ═══════════════════════════════════════════════════════════
// 底部面板：分类表情网格
// ═══════════════════════════════════════════════════════════

/**
 * 表情底部弹窗内容
 */
@Composable
private fun EmojiSheetContent(
    heightModifier: Modifier,
    topCornerRadius: Dp,
    showTitle: Boolean,
    onEmojiClick: (EmojiItemUI) -> Unit,
    onAddFavoriteClick: () -> Unit = {}
) {
    // Four StateFlows from EmojiResourceManager drive the whole sheet, and any emission recomposes
    // it. downloadStates is keyed by emoji URL, so cells can change state without a new item list.
    val systemPacks by EmojiResourceManager.systemPacks.collectAsState()
    val favorites by EmojiResourceManager.favoriteUIs.collectAsState()
    val downloadStates by EmojiResourceManager.downloadStates.collectAsState()
    val pendingUpload by EmojiResourceManager.pendingFavoriteUpload.collectAsState()

    // 进入页面时刷新资源
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the content enters composition, not on every
        // recomposition. Whether anything is actually reloaded is left to refreshIfStale.
        EmojiResourceManager.refreshIfStale()
    }

    val focusManager = LocalFocusManager.current
    val allPacks = systemPacks
    // Tabs are rebuilt only when the pack list changes. Search is always first and like always
    // last. The small and animated tabs appear only if at least one pack of that kind exists; for
    // example, packs that are all non-small give [search, big, like].
    val tabs = remember(allPacks) {
        buildList {
            add(TabItem("search", TabKind.SEARCH, "搜索"))
            if (allPacks.any { it.isSmallPack() }) add(TabItem("cat_small", TabKind.SMALL, "表情"))
            if (allPacks.any { !it.isSmallPack() }) add(TabItem("cat_big", TabKind.BIG, "动态表情"))
            add(TabItem("like", TabKind.LIKE, "喜欢"))
        }
    }
    // Keyed on tabs, so the selection resets whenever the tab list is rebuilt. It prefers the
    // small tab, then the big tab, then the first tab. The search tab is always added, so first()
    // always has an element.
    var selectedTab by remember(tabs) {
        mutableStateOf(tabs.firstOrNull { it.kind == TabKind.SMALL }
            ?: tabs.firstOrNull { it.kind == TabKind.BIG }
            ?: tabs.first())
    }
    var searchQuery by remember { mutableStateOf("") }
    // Recomputed only when the query text changes. Results therefore do not follow later pack or
    // favorite updates until the user edits the query.
    val searchResults = remember(searchQuery) { EmojiResourceManager.search(searchQuery) }

    // The emoji whose long press opened the confirm dialog; null means no dialog is shown.
    var selectedEmoji by remember { mutableStateOf<EmojiItemUI?>(null) }
    // Scope tied to this composition. A favorite add or delete launched from the dialog is
    // cancelled if the sheet leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    // Tapping any empty area of the sheet clears focus, which drops the search field's keyboard.
    // indication is null, so no ripple is drawn across the whole sheet.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(heightModifier)
            .clip(RoundedCornerShape(topStart = topCornerRadius, topEnd = topCornerRadius))
            .background(Color.White)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { focusManager.clearFocus() }
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title row is drawn only when showTitle is true; EmojiPanel passes false.
            if (showTitle) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("表情", color = ChatTheme.GiftSheet.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Leaving for any non-search tab clears the query, so returning to search always
            // starts from the empty prompt.
            EmojiTabBar(tabs, selectedTab.key, {
                selectedTab = it
                if (it.kind != TabKind.SEARCH) searchQuery = ""
            })

            // Half-dp divider between the tab bar and the tab content.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(ChatTheme.GiftSheet.divider))

            when (selectedTab.kind) {
                TabKind.SEARCH -> {
                    // The search column takes the remaining height through weight, so its empty
                    // states can center in that space.
                    Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // The count is forced to 0 while the query is blank, matching the fact
                        // that no results are drawn for a blank query.
                        EmojiSearchBar(searchQuery, onQueryChange = { searchQuery = it },
                            if (searchQuery.isBlank()) 0 else searchResults.size)
                        // Three cases: a blank query shows the prompt, a query with no matches
                        // shows the not-found message, and otherwise the results grid is drawn.
                        if (searchQuery.isBlank()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(
                                        imageVector = Iconsax.Outline.searchNormal1,
                                        contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = ChatTheme.GiftSheet.secondaryText.copy(alpha = 0.35f)
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = "输入关键词搜索表情",
                                        color = ChatTheme.GiftSheet.secondaryText,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        } else if (searchResults.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(
                                        imageVector = Iconsax.Outline.emojiNormal,
                                        contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = ChatTheme.GiftSheet.secondaryText.copy(alpha = 0.4f)
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = "没有找到相关表情",
                                        color = ChatTheme.GiftSheet.secondaryText,
                                        fontSize = 14.sp
                                    )
                                    Text(
                                        text = "换个关键词试试吧",
                                        color = ChatTheme.GiftSheet.secondaryText.copy(alpha = 0.6f),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            // The empty hint is blank because this branch runs only when
                            // searchResults is non-empty; the empty case is handled above.
                            EmojiGrid(searchResults, downloadStates, onEmojiClick, "", Modifier.weight(1f))
                        }
                    }
                }

                TabKind.LIKE -> {
                    // Only this tab passes a long-click handler, so the confirm dialog below can
                    // only be opened from the liked grid.
                    LikeGridWithAddButton(
                        items = favorites,
                        pendingUpload = pendingUpload,
                        downloadStates = downloadStates,
                        onEmojiClick = onEmojiClick,
                        onEmojiLongClick = { selectedEmoji = it },
                        onAddClick = onAddFavoriteClick,
                        modifier = Modifier.weight(1f)
                    )
                }

                TabKind.BIG, TabKind.SMALL -> {
                    // The section lookup uses the pack type strings small and emoji for the two
                    // category tabs.
                    val catType = if (selectedTab.kind == TabKind.SMALL) "small" else "emoji"
                    // Recomputed when the tab type, the pack list or any download state changes,
                    // so the sections pick up new states after each download event.
                    val catPacks = remember(catType, allPacks, downloadStates) {
                        EmojiResourceManager.getSectionsByPackType(catType)
                    }
                    EmojiCategoryGrid(catPacks, downloadStates, onEmojiClick,
                        emptyHint = if (selectedTab.kind == TabKind.SMALL) "暂无表情" else "暂无动态表情",
                        modifier = Modifier.weight(1f))
                }
            }
        }

        // 选中表情确认弹窗
        selectedEmoji?.let { ui ->
            // 收藏里的表情（packId 0）长按是删除，其余是加入收藏
            val liked = ui.packId == 0L
            // liked chooses both the wording and the action. Confirm launches the change and
            // closes the dialog at once, without waiting for the change to finish. Cancel and
            // dismissing outside only clear selectedEmoji.
            AlertDialog(
                onDismissRequest = { selectedEmoji = null },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { if (liked) deleteFavoriteEmoji(ui) else EmojiResourceManager.addFavorite(ui) }
                        selectedEmoji = null
                    }) { Text(if (liked) "删除" else "加入收藏") }
                },
                dismissButton = {
                    TextButton(onClick = { selectedEmoji = null }) { Text("取消") }
                },
                title = { Text(if (liked) "删除表情" else "收藏表情", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) },
                text = { Text(if (liked) "从收藏中删除该表情？" else "将该表情加入收藏？", fontSize = 14.sp) }
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════
// 子组件
// ═══════════════════════════════════════════════════════════



@Composable
private fun EmojiTabBar(
    tabs: List<TabItem>,
    activeTabKey: String,
    onTabClick: (TabItem) -> Unit,
) {
    // Tabs scroll horizontally when they do not fit. The 20dp padding comes after
    // horizontalScroll, so it is part of the scrolled content and moves with it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        tabs.forEach { tab ->
            val isActive = tab.key == activeTabKey
            // Each tab remembers its own interaction source and click lambda. The handler is
            // rebuilt only when onTabClick or the tab itself changes.
            val tabInteraction = remember { MutableInteractionSource() }
            val tabClickHandler = remember(onTabClick, tab) { { onTabClick(tab) } }
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = tabInteraction, indication = null,
                        onClick = tabClickHandler,
                    )
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Search and like get a 14dp leading icon followed by a 4dp gap; the pack tabs
                    // are text only.
                    when (tab.kind) {
                        TabKind.SEARCH -> {
                            Icon(
                                imageVector = Iconsax.Outline.searchNormal1,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isActive) ChatTheme.GiftSheet.primaryText else ChatTheme.GiftSheet.secondaryText,
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        TabKind.LIKE -> {
                            Icon(
                                imageVector = Iconsax.Outline.heart,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isActive) Color(0xFFE53935) else ChatTheme.GiftSheet.secondaryText,
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        TabKind.BIG, TabKind.SMALL -> Unit // 仅文字，不画 icon
                    }
                    // Blank labels are skipped, so a tab can show only its icon.
                    if (tab.label.isNotBlank()) {
                        Text(
                            text = tab.label,
                            // 限制最大宽度，单行不换行，超长按省略号截断
                            modifier = Modifier.widthIn(max = TAB_LABEL_MAX_WIDTH),
                            color = if (isActive) ChatTheme.GiftSheet.primaryText else ChatTheme.GiftSheet.secondaryText,
                            fontSize = 14.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
                // Active indicator: a 20dp by 2.5dp bar aligned to the bottom of the tab box,
                // drawn inside its 12dp vertical padding. The like tab uses the same color as its
                // active heart icon.
                if (isActive) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .width(20.dp)
                            .height(2.5.dp)
                            .clip(RoundedCornerShape(1.25.dp))
                            .background(
                                when (tab.kind) {
                                    TabKind.LIKE -> Color(0xFFE53935)
                                    else -> ChatTheme.SentBubble.gradientStart
                                }
                            ),
                    )
                }
            }
        }
    }
}



// Search bar: a rounded field with a search icon, a hint, the text input, and a
// clear button that appears once the query is not empty.
@Composable
private fun EmojiSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
) {
    // The brush is created once and kept across recompositions of the bar.
    val cursorBrush = remember { SolidColor(ChatTheme.SentBubble.gradientStart) }
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ChatTheme.GiftSheet.divider)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Iconsax.Outline.SearchNormal1,
                contentDescription = "搜索",
                modifier = Modifier.size(16.dp),
                tint = ChatTheme.GiftSheet.secondaryText,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f)) {
                // The hint sits under the text field in the same Box and is shown only while the
                // query is empty, so it acts as a placeholder.
                if (query.isEmpty()) {
                    Text(
                        text = "搜索表情",
                        fontSize = 13.sp,
                        color = ChatTheme.GiftSheet.secondaryText,
                    )
                }
                // Every edit goes straight to onQueryChange, and the field keeps no text state of
                // its own, so the caller's query is the only source of text. The keyboard shows a
                // search action, but no keyboard action handler is set here.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 13.sp,
                        color = ChatTheme.GiftSheet.primaryText,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    cursorBrush = cursorBrush,
                    modifier = Modifier
                        .fillMaxWidth()
                        .registerImeTapRegion(),
                )
            }
            // Clear button, shown only for a non-empty query. It sends an empty string through the
            // same callback, so the parent resets the query and the search tab goes back to its
            // prompt.
            if (query.isNotEmpty()) {
                Spacer(modifier = Modifier.width(6.dp))
                val interaction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) { onQueryChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.CloseCircle,
                        contentDescription = "清除",
                        modifier = Modifier.size(14.dp),
                        tint = ChatTheme.GiftSheet.secondaryText,
                    )
                }
            }
        }
    }
}


// Shows a hint when the list is empty and otherwise lays the emojis out
// in a five-column lazy grid.
@Composable
private fun EmojiGrid(
    emojis: List<EmojiItemUI>,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    emptyHint: String,
    modifier: Modifier = Modifier
) {
    // An empty list draws only the hint, centered in the space given by the caller's modifier, and
    // returns before any grid is built.
    if (emojis.isEmpty()) {
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = emptyHint,
                fontSize = 13.sp,
                color = ChatTheme.GiftSheet.secondaryText
            )
        }
        return
    }

    // Five fixed columns. The other grids in this file use the same columns, padding and spacing,
    // so cells line up across tabs.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        contentPadding = PaddingValues(4.dp, 12.dp, 4.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Keys join packId and id, so the same emoji id in two packs stays distinct; two items
        // with the same pair would give duplicate keys, which lazy grids reject. Each cell's state
        // comes from the shared per-URL map first, then the item's own downloadState.
        items(
            emojis,
            key = { emoji ->
                "${emoji.packId}_${emoji.id}"
            }
        ) { emoji ->
            EmojiGridItem(
                ui = emoji,
                state = downloadStates[emoji.url] ?: emoji.downloadState,
                onClick = { onEmojiClick(emoji) }
            )
        }
    }
}


/**
 * Draws a category tab: packs are sections of one grid, with an optional full-width pack name
 * above each section's emojis.
 */
@Composable
private fun EmojiCategoryGrid(
    sections: List<EmojiPackSection>,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    emptyHint: String,
    modifier: Modifier = Modifier
) {
    // The hint is shown when no section has items, and this also covers an empty section list.
    if (sections.none { it.items.isNotEmpty() }) {
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = emptyHint,
                color = ChatTheme.GiftSheet.secondaryText,
                fontSize = 13.sp
            )
        }
        return
    }
    // Pack headers are only shown when more than one pack has emojis
    val showSectionHeaders = sections.count { it.items.isNotEmpty() } > 1
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        contentPadding = PaddingValues(
            start = 4.dp,
            top = 12.dp,
            end = 4.dp,
            bottom = 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Empty sections are skipped entirely, header included. Example: pack A with 3 items, B
        // with 0 and C with 2 gives showSectionHeaders true and the order header A, three cells,
        // header C, two cells.
        for (section in sections) {
            if (section.items.isEmpty()) continue
            if (showSectionHeaders) {
                // The header spans maxLineSpan, the full row of five columns, so each pack's
                // emojis start on a new row.
                item(
                    key = "section_${section.pack.id}",
                    span = { GridItemSpan(maxLineSpan) }
                ) {
                    Text(
                        text = section.pack.name,
                        modifier = Modifier.padding(
                            start = 4.dp,
                            top = 8.dp,
                            bottom = 2.dp
                        ),
                        color = ChatTheme.GiftSheet.secondaryText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Items are addressed by index into section.items. Keys start with p and the pack id,
            // so they cannot collide with the section_ header keys, and the same item id in two
            // packs stays distinct.
            items(
                count = section.items.size,
                key = { i ->
                    val item = section.items[i]
                    "p${section.pack.id}_${item.id}"
                },
                contentType = { null }
            ) { index ->
                val emoji = section.items[index]
                // The state comes from the shared per-URL map first, then the item's own
                // downloadState.
                EmojiGridItem(
                    ui = emoji,
                    state = downloadStates[emoji.url] ?: emoji.downloadState,
                    onClick = { onEmojiClick(emoji) }
                )
            }
        }
    }
}

@Composable
private fun LikeGridWithAddButton(
    items: List<EmojiItemUI>,
    pendingUpload: EmojiItemUI?,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    onEmojiLongClick: (EmojiItemUI) -> Unit,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same five-column layout and spacing as the other grids; the cells themselves come from
    // likeGridContent.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        contentPadding = PaddingValues(
            start = 4.dp,
            top = 12.dp,
            end = 4.dp,
            bottom = 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        likeGridContent(
            pendingEmoji = pendingUpload,
            emojis = items,
            onAddClick = onAddClick,
            onDownloadStates = downloadStates,
            onEmojiClick = onEmojiClick,
            onEmojiLongClick = onEmojiLongClick,
        )
    }
}


// Grid content of LikeGridWithAddButton: the add button first, then the
// pending upload (if any), then the liked emojis.
private fun LazyGridScope.likeGridContent(
    pendingEmoji: EmojiItemUI?,
    emojis: List<EmojiItemUI>,
    onAddClick: () -> Unit,
    onDownloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    onEmojiLongClick: (EmojiItemUI) -> Unit,
) {
    // The add cell is always emitted, so the liked tab never shows an empty hint, even with zero
    // favorites.
    val gridScope: LazyGridScope = this
    val pendingItem: EmojiItemUI? = pendingEmoji
    gridScope.item(key = "emoji_add_btn") {
        AddEmojiCell(onAddClick)
    }
    // The pending upload, if any, sits right after the add cell. It always shows a spinner and has
    // no click or long-press action.
    if (pendingItem != null) {
        gridScope.item(key = "emoji_pending_upload") {
            EmojiGridItem(
                ui = pendingItem,
                state = DownloadState.DOWNLOADING,
                onClick = { },
                onLongClick = null,
            )
        }
    }
    // Favorites with no entry in downloadStates fall back to DOWNLOADING, not to the item's own
    // state. They show a spinner until the map has an entry for their URL.
    gridScope.items(
        items = emojis,
        key = { "${it.packId}_${it.id}" },
    ) { emoji ->
        val state: DownloadState = onDownloadStates[emoji.url] ?: DownloadState.DOWNLOADING
        EmojiGridItem(
            ui = emoji,
            state = state,
            onClick = { onEmojiClick(emoji) },
            onLongClick = { onEmojiLongClick(emoji) },
        )
    }
}

@Composable
private fun AddEmojiCell(onClick: () -> Unit) {
    // 64dp matches the outer box of EmojiGridItem, so the add cell lines up with the emoji cells.
    Box(
        modifier =
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(
                    width = 1.5.dp,
                    color = ChatTheme.SentBubble.gradientStart.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.add,
            contentDescription = "添加表情",
            modifier = Modifier.size(24.dp),
            tint = ChatTheme.SentBubble.gradientStart.copy(alpha = 0.6f),
        )
    }
}

// The composable that draws one emoji grid cell, choosing the placeholder,
// progress, image or text fallback from the download state.

@Composable
internal fun EmojiGridItem(
    ui: EmojiItemUI,
    state: DownloadState,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // Small emojis draw at 40dp and others at 56dp, both centered in the 64dp tap box below.
    val size = if (ui.isSmall) 40.dp else 56.dp
    
    val context = LocalContext.current
    // Cached per url, so displayPath is read again only when the url changes.
    val displayPath = remember(ui.url) { ui.displayPath }
    // The request for the DONE state is rebuilt only when the path or the context changes, not on
    // every recomposition.
    val imageRequest = remember(displayPath, context) {
        ImageRequest.Builder(context)
            .data(displayPath)
            .crossfade(true)
            .build()
    }
    
    // Interaction source for combinedClickable
    val interactionSource = remember { MutableInteractionSource() }
    
    // Use combinedClickable for long-press support with interaction source
    val boxModifier = Modifier
        .size(64.dp)
        .clip(RoundedCornerShape(12.dp))
        .combinedClickable(
            interactionSource = interactionSource,
            // Explicitly disable ripple indication
            indication = null,
            onLongClick = onLongClick,
            onClick = onClick
        )
    
    // The tap and long-press area is always the full 64dp rounded box, whatever the emoji size or
    // state.
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
        // IDLE and DOWNLOADING share the grey placeholder, and only DOWNLOADING adds the 20dp
        // spinner. DONE loads displayPath, and ERROR falls back to the remote url.
        when (state) {
            DownloadState.IDLE,
            DownloadState.DOWNLOADING -> {
                // Simple placeholder with optional spinner
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ChatTheme.GiftSheet.divider),
                    contentAlignment = Alignment.Center
                ) {
                    if (state == DownloadState.DOWNLOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = ChatTheme.SentBubble.gradientStart,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
            // ContentScale.Fit keeps the whole image inside the square without cropping.
            DownloadState.DONE -> {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = ui.name,
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            DownloadState.ERROR -> {
                // Fallback: try the remote url, else a plain color block with the initial
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ChatTheme.GiftSheet.divider),
                    contentAlignment = Alignment.Center
                ) {
                    // A non-blank url is loaded directly as an image 4dp smaller, inset in the
                    // grey block. With a blank url, the first character of the name is shown
                    // instead; an empty name leaves the block blank.
                    if (ui.url.isNotBlank()) {
                        val ctx = LocalContext.current
                        // Attempt to render via Coil anyway
                        val req = ImageRequest.Builder(ctx).data(ui.url).crossfade(true).build()
                        AsyncImage(
                            model = req,
                            contentDescription = ui.name,
                            modifier = Modifier
                                .size(size - 4.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            text = ui.name.take(1),
                            color = ChatTheme.GiftSheet.secondaryText,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
