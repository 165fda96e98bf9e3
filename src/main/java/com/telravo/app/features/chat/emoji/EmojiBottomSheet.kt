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
import com.telravo.app.api.model.EmojiItem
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

private const val TAB_KEY_BIG = "cat_big"
private const val TAB_KEY_SMALL = "cat_small"
private const val TAB_LABEL_BIG = "动态表情"
private const val TAB_LABEL_SMALL = "表情"
private val EMOJI_PANEL_HEIGHT = 300.dp
private val TAB_LABEL_MAX_WIDTH = 96.dp

/**
 * 表情面板：顶部一条分隔线，下方为固定高度的表情内容。
 */
@Composable
fun EmojiPanel(
    onEmojiClick: (EmojiItemUI) -> Unit,
    onAddFavoriteClick: () -> Unit = {}
) {
    // The background comes before navigationBarsPadding, so the white also fills the inset area
    // under the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 1dp divider in the input field's border colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ChatTheme.InputBar.fieldBorder)
        )
        // The content height is pinned to EMOJI_PANEL_HEIGHT, so the panel's size stays the same
        // whatever the content holds.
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
    val systemPacks by EmojiResourceManager.systemPacks.collectAsState()
    val favorites by EmojiResourceManager.favoriteUIs.collectAsState()
    val downloadStates by EmojiResourceManager.downloadStates.collectAsState()
    val pendingUpload by EmojiResourceManager.pendingFavoriteUpload.collectAsState()

    // 进入页面时刷新资源
    LaunchedEffect(Unit) {
        // Runs once each time the sheet enters composition.
        EmojiResourceManager.refreshIfStale()
    }

    val focusManager = LocalFocusManager.current
    val allPacks = systemPacks
    // A category tab appears only if at least one pack of that kind exists. Search and like are
    // always present.
    val tabs = remember(allPacks) {
        buildList {
            add(TabItem("search", TabKind.SEARCH, "搜索"))
            if (allPacks.any { it.isSmallPack }) add(TabItem("cat_small", TabKind.SMALL, "表情"))
            if (allPacks.any { !it.isSmallPack }) add(TabItem("cat_big", TabKind.BIG, "动态表情"))
            add(TabItem("like", TabKind.LIKE, "喜欢"))
        }
    }
    // The selection is keyed on tabs. When the pack set changes and tabs rebuilds to an unequal
    // list, the selection resets to the default.
    var selectedTab by remember(tabs) {
        // Defaults to the small tab, then the big tab, then the first tab. first() cannot throw,
        // because the search tab is always added.
        mutableStateOf(tabs.firstOrNull { it.kind == TabKind.SMALL }
            ?: tabs.firstOrNull { it.kind == TabKind.BIG }
            ?: tabs.first())
    }
    var searchQuery by remember { mutableStateOf("") }
    // Results are recomputed only when the query changes, not when packs change.
    val searchResults = remember(searchQuery) { EmojiResourceManager.search(searchQuery) }

    var selectedEmoji by remember { mutableStateOf<EmojiItemUI?>(null) }
    val scope = rememberCoroutineScope()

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

            EmojiTabBar(tabs, selectedTab.key, {
                selectedTab = it
                // Leaving the search tab clears the query, so returning shows the prompt state.
                if (it.kind != TabKind.SEARCH) searchQuery = ""
            })

            Box(modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(ChatTheme.GiftSheet.divider))

            when (selectedTab.kind) {
                TabKind.SEARCH -> {
                    Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // The count is forced to 0 for a blank query. The bar shows no count in
                        // that case anyway.
                        EmojiSearchBar(searchQuery, onQueryChange = { searchQuery = it },
                            if (searchQuery.isBlank()) 0 else searchResults.size)
                        // A whitespace-only query counts as blank here and shows the prompt. The
                        // bar's placeholder at the same time is hidden, because it checks isEmpty.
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
                            // Takes the remaining height under the search bar.
                            EmojiGrid(searchResults, downloadStates, onEmojiClick, "", Modifier.weight(1f))
                        }
                    }
                }

                TabKind.LIKE -> {
                    LikeGridWithAddButton(
                        favorites = favorites,
                        pending = pendingUpload,
                        downloadStates = downloadStates,
                        onEmojiClick = onEmojiClick,
                        onEmojiSelected = { selectedEmoji = it },
                        onAddFavoriteClick = onAddFavoriteClick,
                        modifier = Modifier.weight(1f)
                    )
                }

                TabKind.BIG, TabKind.SMALL -> {
                    // "small" and "emoji" are the pack type strings passed to
                    // getSectionsByPackType.
                    val catType = if (selectedTab.kind == TabKind.SMALL) "small" else "emoji"
                    // Recomputed when packs or downloadStates change, so sections reflect download
                    // progress.
                    val catPacks = remember(catType, allPacks, downloadStates) {
                        EmojiResourceManager.getSectionsByPackType(catType)
                    }
                    EmojiCategoryGrid(catPacks, downloadStates, onEmojiClick,
                        emptyText = if (selectedTab.kind == TabKind.SMALL) "暂无表情" else "暂无动态表情",
                        modifier = Modifier.weight(1f))
                }
            }
        }

        // 选中表情确认弹窗
        selectedEmoji?.let { ui ->
            AlertDialog(
                onDismissRequest = { selectedEmoji = null },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { EmojiResourceManager.addFavorite(ui) }
                        selectedEmoji = null
                    }) { Text("加入收藏") }
                },
                dismissButton = {
                    TextButton(onClick = { selectedEmoji = null }) { Text("取消") }
                },
                title = { Text("收藏表情", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) },
                text = { Text("将该表情加入收藏？", fontSize = 14.sp) }
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════
// 子组件
// ═══════════════════════════════════════════════════════════

/**
 * Tab 栏（使用 ChatTag 样式）
 */
@Composable
private fun EmojiTabBar(tabs: List<TabItem>, selectedKey: String, onTabClick: (TabItem) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A thin divider goes before every tab except the first.
        tabs.forEachIndexed { index, tab ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(14.dp)
                        .background(Color(0xFFE0E0E0))
                )
            }
            ChatTag(
                label = tab.label,
                isSelected = selectedKey == tab.key,
                onClick = { onTabClick(tab) }
            )
        }
    }
}

/**
 * 搜索栏
 */
@Composable
private fun EmojiSearchBar(query: String, onQueryChange: (String) -> Unit, resultCount: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(ChatTheme.GiftSheet.chipUnselected)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Iconsax.Outline.searchNormal1, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = ChatTheme.GiftSheet.secondaryText)
        Spacer(modifier = Modifier.width(8.dp))
        BasicTextField(
            value = query, onValueChange = onQueryChange,
            textStyle = TextStyle(fontSize = 14.sp, color = ChatTheme.GiftSheet.primaryText), singleLine = true,
            modifier = Modifier.weight(1f),
            decorationBox = { inner ->
                Box {
                    // The placeholder sits under the field's inner text and shows only while the
                    // query is empty.
                    if (query.isEmpty()) {
                        Text("搜索表情...", color = ChatTheme.GiftSheet.secondaryText, fontSize = 14.sp)
                    }
                    inner()
                }
            }
        )
        // The count chip shows only for a non-blank query.
        if (query.isNotBlank()) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "$resultCount 个结果",
                color = ChatTheme.GiftSheet.secondaryText,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(ChatTheme.GiftSheet.chipUnselected)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }
}

/**
 * 表情网格（3列，支持动态表情加载指示）
 */
@Composable
private fun EmojiGrid(items: List<EmojiItemUI>, downloadStates: Map<String, DownloadState>, onEmojiClick: (EmojiItemUI) -> Unit, emptyText: String = "", modifier: Modifier = Modifier) {
    // The search tab passes "" here, but it reaches this grid only with non-empty results.
    if (items.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(emptyText, color = ChatTheme.GiftSheet.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Keys are emoji ids, so ids within one list must be unique.
        items(items, key = { it.emoji.id }) { ui ->
            EmojiCell(ui, downloadStates[ui.emoji.id] ?: DownloadState.Idle) { onEmojiClick(ui) }
        }
    }
}

/**
 * 单个表情单元格
 */
@Composable
private fun EmojiCell(ui: EmojiItemUI, downloadState: DownloadState, onClick: () -> Unit) {
    // The "custom_" id prefix decides the renderer. Custom ids play through LottiePlayer from
    // localUri and get a download overlay. All others load emoji.uri through EmojiImage.
    val isDynamic = ui.emoji.id.startsWith("custom_")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(ChatTheme.GiftSheet.cardBackground)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(6.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isDynamic) {
            // LottiePlayer gets localUri, which may be null while the file is not yet local.
            LottiePlayer(uri = ui.localUri, modifier = Modifier.fillMaxSize())
            when (downloadState) {
                is DownloadState.Downloading -> {
                    Canvas(modifier = Modifier.size(20.dp)) {
                        // The arc starts at 12 o'clock (-90°) and sweeps 360 * progress. For
                        // example, progress 0.25 draws a 90° quarter ring.
                        drawArc(color = Color(0xFF4CAF50), startAngle = -90f,
                            sweepAngle = 360f * downloadState.progress, useCenter = false,
                            style = Stroke(width = 3.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round))
                    }
                }
                is DownloadState.Error -> {
                    Icon(Iconsax.Linear.warning2, contentDescription = "下载失败",
                        modifier = Modifier.size(14.dp), tint = Color(0xFFFF5722))
                }
                else -> {}
            }
        } else {
            // Static emojis load from emoji.uri, not from localUri.
            EmojiImage(uri = ui.emoji.uri, contentDescription = ui.emoji.name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                inLottieGrid = false)
        }
    }
}

/**
 * 表情分类网格（多分区 + 横向多行滚动）
 */
@Composable
private fun EmojiCategoryGrid(
    packs: List<EmojiPack>,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    emptyText: String = "",
    modifier: Modifier = Modifier
) {
    // all() is true for an empty list, so having no packs also shows emptyText.
    if (packs.all { it.emojis.isEmpty() }) {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(emptyText, color = ChatTheme.GiftSheet.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        return
    }

    // Not keyed on packs. If the stored id disappears, the fallback below shows the first pack,
    // but no chip appears selected until one is tapped.
    var selectedPackId by remember { mutableStateOf(packs.firstOrNull()?.id) }
    val selectedPack = packs.firstOrNull { it.id == selectedPackId } ?: packs.firstOrNull()

    Column(modifier = modifier) {
        // 分区切换 Chip 栏（固定顶部）
        if (packs.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Same divider rule as the tab bar: one before every chip but the first.
                packs.forEachIndexed { index, pack ->
                    if (index > 0) {
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(16.dp)
                                .background(Color(0xFFE0E0E0))
                        )
                    }
                    ChatTag(
                        label = pack.name,
                        isSelected = selectedPackId == pack.id,
                        onClick = { selectedPackId = pack.id }
                    )
                }
            }
        }

        // 选中分区的表情网格（横向多行滚动）
        if (selectedPack != null && selectedPack.emojis.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                val emojis = selectedPack.emojis
                // Each column holds `rows` cells and there are at most 3 columns, with at least 3
                // rows. For example, 10 emojis give ceil(3.33) = 4 rows and columns of 4, 4 and 2.
                // 5 emojis give 3 rows and columns of 3 and 2.
                val rows = ceil(emojis.size / 3.0).toInt().coerceAtLeast(3)
                // The height fits `rows` cells of 70dp plus 4dp gaps between them. For 4 rows that
                // is 4 * 70 + 3 * 4 = 292dp. Keep 70 in step with the placeholder Spacer size and
                // 4 in step with spacedBy(4.dp).
                val gridHeight = (rows * 70 + (rows - 1) * 4).dp

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(gridHeight)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // chunked(rows) fills top to bottom, then left to right. Only the last chunk
                    // can be shorter than `rows`.
                    val columns = emojis.chunked(rows)
                    columns.forEach { col ->
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            col.forEach { emoji ->
                                val ui = EmojiItemUI(emoji)
                                EmojiCell(ui, downloadStates[emoji.id] ?: DownloadState.Idle) { onEmojiClick(ui) }
                            }
                            // 不足 rows 的列补占位
                            if (col.size < rows) {
                                // Pads the short last column with 70dp spacers so it is as tall as
                                // the full columns.
                                repeat(rows - col.size) {
                                    Spacer(modifier = Modifier.size(70.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 喜欢网格 + 加号按钮（第一个位置）
 */
@Composable
private fun LikeGridWithAddButton(
    favorites: List<EmojiItemUI>,
    pending: EmojiItemUI?,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    onEmojiSelected: (EmojiItemUI) -> Unit,
    onAddFavoriteClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Compose pending state as a favorite-like item
    val pendingItem = if (pending != null) {
        // Rebuilds the pending entry with the same id, name, uri and localUri, but with remoteUrl
        // set to null.
        EmojiItemUI(EmojiItem(pending.emoji.id, pending.emoji.name, pending.emoji.uri), null, pending.localUri)
    } else null
    val allItems = if (pendingItem != null) listOf(pendingItem) + favorites else favorites
    val hasPending = pendingItem != null

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // 加号按钮放在第一个
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ChatTheme.GiftSheet.cardBackground)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onAddFavoriteClick)
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Iconsax.Boldline.add,
                    contentDescription = "添加收藏表情",
                    modifier = Modifier.size(28.dp),
                    tint = Color(0xFF4CAF50)
                )
            }
        }

        // The grid needs unique keys, so the pending item's id must not also appear in favorites.
        // The add button before this has no key and is not counted in `index`.
        itemsIndexed(allItems, key = { _, ui -> ui.emoji.id }) { index, ui ->
            val isPending = hasPending && index == 0
            // The pending item always shows Downloading(0f), whatever downloadStates holds for its
            // id.
            val state = if (isPending) DownloadState.Downloading(0f) else (downloadStates[ui.emoji.id] ?: DownloadState.Idle)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ChatTheme.GiftSheet.cardBackground)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // Taps on the pending item do nothing.
                        if (isPending) return@clickable
                        if (ui.emoji.id.startsWith("custom_")) {
                            // A custom_ favorite is sent only once it has a localUri. Without one,
                            // a Downloading or Idle state ignores the tap, while an Error or
                            // missing state opens the favorite dialog.
                            if (ui.localUri != null) onEmojiClick(ui)
                            else when (downloadStates[ui.emoji.id]) {
                                is DownloadState.Downloading, is DownloadState.Idle -> {}
                                is DownloadState.Error, null -> onEmojiSelected(ui)
                                else -> {}
                            }
                        } else {
                            // Tapping a non-custom favorite opens the favorite dialog instead of
                            // sending it.
                            onEmojiSelected(ui)
                        }
                    }
                    .padding(6.dp),
                contentAlignment = Alignment.Center
            ) {
                if (ui.emoji.id.startsWith("custom_")) {
                    LottiePlayer(uri = ui.localUri, modifier = Modifier.fillMaxSize())
                    when (state) {
                        is DownloadState.Downloading -> {
                            Canvas(modifier = Modifier.size(20.dp)) {
                                drawArc(color = Color(0xFF4CAF50), startAngle = -90f,
                                    sweepAngle = 360f * state.progress, useCenter = false,
                                    style = Stroke(width = 3.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round))
                            }
                        }
                        is DownloadState.Error -> {
                            Icon(Iconsax.Linear.warning2, contentDescription = "下载失败",
                                modifier = Modifier.size(14.dp), tint = Color(0xFFFF5722))
                        }
                        else -> {}
                    }
                } else {
                    EmojiImage(uri = ui.emoji.uri, contentDescription = ui.emoji.name,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                        inLottieGrid = false)
                }
            }
        }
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
    val gridScope: LazyGridScope = this
    val pendingItem: EmojiItemUI? = pendingEmoji
    // The add button is always the first cell, before any pending or liked emoji.
    gridScope.item(key = "emoji_add_btn") {
        AddEmojiCell(onAddClick)
    }
    if (pendingItem != null) {
        // The pending upload is always shown as downloading, with a no-op click and no long click,
        // so it cannot be sent or removed until it becomes a liked emoji.
        gridScope.item(key = "emoji_pending_upload") {
            EmojiGridItem(
                ui = pendingItem,
                state = DownloadState.DOWNLOADING,
                onClick = { },
                onLongClick = null,
            )
        }
    }
    // Each grid key joins packId and id, so the same id in two packs stays distinct, but both read
    // one download state keyed by id alone. An emoji with no entry in onDownloadStates is drawn as
    // still downloading.
    gridScope.items(
        items = emojis,
        key = { "${it.packId}_${it.id}" },
    ) { emoji ->
        val state: DownloadState = onDownloadStates[emoji.id] ?: DownloadState.DOWNLOADING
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
    // A 64dp cell with a 12dp corner, and a click with no ripple.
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
    // The tile sits inside a fixed 64.dp touch box: a 40.dp tile leaves 12.dp on each side and a
    // 56.dp tile leaves 4.dp.
    val size = if (ui.isSmall) 40.dp else 56.dp
    
    val context = LocalContext.current
    // Keyed on ui.url only, so displayPath is read once per url and kept across recompositions
    // until the url changes.
    val displayPath = remember(ui.url) { ui.displayPath }
    // Remembering the request means recompositions hand Coil the same request and the image load
    // is not restarted.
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
    
    // Grid cells keep one 64.dp footprint whatever isSmall is, so rows stay aligned.
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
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
                    // IDLE shows the bare placeholder; only DOWNLOADING adds the spinner.
                    if (state == DownloadState.DOWNLOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = ChatTheme.SentBubble.gradientStart,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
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
                    if (ui.url.isNotBlank()) {
                        val ctx = LocalContext.current
                        // Attempt to render via Coil anyway
                        val req = ImageRequest.Builder(ctx).data(ui.url).crossfade(true).build()
                        // Drawn 4.dp smaller than the tile, so 2.dp of the placeholder colour
                        // shows round the image; the 10.dp radius is 12.dp minus that 2.dp inset,
                        // keeping the corners concentric.
                        AsyncImage(
                            model = req,
                            contentDescription = ui.name,
                            modifier = Modifier
                                .size(size - 4.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // An empty name yields an empty string here, leaving a blank coloured
                        // tile.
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
