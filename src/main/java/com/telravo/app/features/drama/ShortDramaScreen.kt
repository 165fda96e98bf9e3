/*
 * Hosts the short-drama tab as four sections switched by chips, and every playback request goes
 * through ShortDramaData.openPlayer. The top-level screen collects ShortDramaBridge state and
 * starts initialisation. Only the Ready state shows a section; failure states show a retry button
 * and any other state shows a loading text. The ranking, theatre and history sections each keep
 * their list in remembered state and fill it inside a LaunchedEffect. Because of this, leaving a
 * section drops its data, and returning to it loads the data again. Shared row, card and cover
 * composables at the end render those lists.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** 打开短剧播放页，从第 [startEpisode] 集开始。 */
fun openDrama(freeEpisodes: Int, adEpisodes: Int, item: DramaItem, startEpisode: Int = 1) {
    // The argument order differs from this function's own: id and start episode come first, then
    // the free and ad episode counts.
    ShortDramaData.openPlayer(item.id, startEpisode, freeEpisodes, adEpisodes, item)
}

/**
 * Positions in this list are the section numbers tested below: 0 is the feed, 1 the ranking, 2 the
 * theatre, and 3 the history.
 */
private val SECTION_LABELS = listOf(DramaSection.LABEL_RECOMMEND, DramaSection.LABEL_RANKING, DramaSection.LABEL_THEATER, "追剧")

/**
 * 发现页「短剧」tab：推荐（SDK 滑滑流）/ 精选榜 / 剧场（分类网格）/ 追剧（历史与收藏）。
 * [active] 为 false 时不挂载 SDK 滑滑流。
 */
@Composable
fun ShortDramaScreen(active: Boolean, freeEpisodes: Int = 0, adEpisodes: Int = 0) {
    // Recomposes the screen whenever the bridge's state flow emits a new value.
    val state by ShortDramaBridge.state.collectAsState()
    // Keyed on Unit, so it runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ShortDramaBridge.initIfNeeded() }
    // Uses plain remember, so the chosen section goes back to the feed (index 0) whenever the
    // screen leaves composition.
    val section = remember { mutableStateOf(0) }
    val open: (DramaItem) -> Unit = { openDrama(freeEpisodes, adEpisodes, it) }

    // The background is black behind the feed and the theme background for the other sections.
    Column(modifier = Modifier.fillMaxSize().background(if (section.value == 0) Color.Black else DramaColors.bg)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 52.dp, start = 12.dp, end = 12.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SECTION_LABELS.forEachIndexed { index, label ->
                TheaterCategoryChip(label, section.value == index) { section.value = index }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Order matters here. The failure states are checked before the not-ready case, so
            // Failed and Unsupported show retry instead of the loading text, and no section
            // renders until Ready.
            when {
                state == ShortDramaState.Failed || state == ShortDramaState.Unsupported -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("短剧暂不可用", color = DramaColors.textSecondary, fontSize = 14.sp)
                    TextButton(onClick = { ShortDramaBridge.retry() }) { Text("重试", color = DramaColors.accent) }
                }
                state != ShortDramaState.Ready -> Text("加载中…", color = DramaColors.textSecondary, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                // active is forwarded so the SDK feed is not mounted while the tab is inactive.
                section.value == 0 -> ShortDramaFeed(active, freeEpisodes, adEpisodes, Modifier.fillMaxSize(), {}, true)
                section.value == 1 -> RankingSection(open)
                section.value == 2 -> TheaterSection(open)
                else -> HistorySection(freeEpisodes, adEpisodes)
            }
        }
    }
}

@Composable
private fun RankingSection(open: (DramaItem) -> Unit) {
    val items = remember { mutableStateOf<List<DramaItem>>(emptyList()) }
    // Reads every cached drama in the effect's coroutine and stores it sorted by the hot ranking.
    // It runs once per entry into composition.
    LaunchedEffect(Unit) { items.value = ShortDramaCache.all().sortedForRanking(DramaRankingType.HOT) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Ranks are 1-based list positions. Keys are drama ids, which must be unique in the list
        // because lazy lists reject duplicate keys.
        itemsIndexed(items.value, key = { _, it -> it.id }) { index, item ->
            RankingRow(index + 1, item) { open(item) }
        }
    }
}

@Composable
private fun TheaterSection(open: (DramaItem) -> Unit) {
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts on the all-categories label, so the first load shows every cached drama.
    val selected = remember { mutableStateOf(DramaSection.LABEL_ALL) }
    val items = remember { mutableStateOf<List<DramaItem>>(emptyList()) }
    // The all label is prepended here, so the cache's category list does not need to contain it.
    LaunchedEffect(Unit) { categories.value = listOf(DramaSection.LABEL_ALL) + ShortDramaCache.categories() }
    // Keyed on the selected label. Tapping another chip restarts the effect and cancels a load
    // still running for the previous choice.
    LaunchedEffect(selected.value) {
        items.value = if (selected.value == DramaSection.LABEL_ALL) ShortDramaCache.all() else ShortDramaCache.byCategory(selected.value)
    }
    Column {
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories.value) { category ->
                TheaterCategoryChip(category, selected.value == category) { selected.value = category }
            }
        }
        DramaGrid(items.value, open)
    }
}

@Composable
private fun DramaGrid(items: List<DramaItem>, open: (DramaItem) -> Unit) {
    // Uses three fixed columns. Each card width is (width - 24dp padding - 16dp gaps) / 3; for
    // example, 360dp gives about 106.7dp per card.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(items, key = { it.id }) { item -> DramaGridCard(item) { open(item) } }
    }
}

@Composable
private fun HistorySection(freeEpisodes: Int, adEpisodes: Int) {
    // This scope outlives recompositions and runs the suspend clear call from the dialog's click
    // handler, which is not a composable context.
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(0) }
    val history = remember { mutableStateOf<List<DramaItem>>(emptyList()) }
    // Incrementing this counter re-runs the load effect without changing the tab. A failed clear
    // uses it to re-read what is actually stored.
    val refreshKey = remember { mutableStateOf(0) }
    var confirmClear by remember { mutableStateOf(false) }
    // Reloads on a tab switch or a refresh; tab 0 loads history and tab 1 loads favourites.
    LaunchedEffect(tab.value, refreshKey.value) {
        history.value = if (tab.value == 0) ShortDramaData.history() else ShortDramaData.favorites()
    }
    Column {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            TheaterCategoryChip("观看历史", tab.value == 0) { tab.value = 0 }
            Spacer(Modifier.width(8.dp))
            TheaterCategoryChip("我的收藏", tab.value == 1) { tab.value = 1 }
            Spacer(Modifier.weight(1f))
            // Clear is offered only on the history tab, and only when that tab has rows.
            if (tab.value == 0 && history.value.isNotEmpty()) {
                Text("清空", color = DramaColors.textSecondary, fontSize = 13.sp, modifier = Modifier.clickable { confirmClear = true })
            }
        }
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(history.value, key = { it.id }) { item ->
                HistoryRow(item = item, showReminder = tab.value == 0) {
                    // History rows resume at the saved episode, raised to at least 1: index 0
                    // opens episode 1 and index 7 opens episode 7. Favourites always start at
                    // episode 1.
                    val startEpisode = if (tab.value == 0) item.index.coerceAtLeast(1) else 1
                    openDrama(freeEpisodes, adEpisodes, item, startEpisode)
                }
            }
        }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    scope.launch {
                        // The dialog is already hidden before this runs. On success the list is
                        // emptied locally without a reload. On failure the refresh key triggers a
                        // fresh read, so the list shows whatever the store still holds.
                        if (ShortDramaData.clearHistory()) history.value = emptyList() else refreshKey.value += 1
                    }
                }, content = ComposableSingletonsShortDramaScreenKt.clearButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = ComposableSingletonsShortDramaScreenKt.cancelButtonText) },
            title = ComposableSingletonsShortDramaScreenKt.clearHistoryTitle,
            text = ComposableSingletonsShortDramaScreenKt.clearHistoryMessage,
        )
    }
}

/** 剧场分类 / 栏目切换胶囊。 */
@Composable
internal fun TheaterCategoryChip(category: String, isSelected: Boolean, onSelect: () -> Unit) {
    // A 999dp corner radius exceeds half of any chip's height, which gives a full pill shape at
    // any text size.
    Text(
        category,
        color = if (isSelected) Color.White else DramaColors.textPrimary,
        fontSize = 13.sp,
        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isSelected) DramaColors.accent else DramaColors.card)
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/** 网格卡片：3:4 封面 + 标题 + 集数。 */
@Composable
internal fun DramaGridCard(item: DramaItem, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        // Width fills the cell and aspectRatio derives the height: a 106dp cell gives a cover
        // about 141dp tall.
        DramaCover(item.cover, Modifier.fillMaxWidth().aspectRatio(3f / 4f))
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = DramaColors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.episodeText, color = DramaColors.textTertiary, fontSize = 11.sp, maxLines = 1)
    }
}

/** 精选榜一行：名次 + 封面 + 标题 / 分类 / 集数。前三名名次用强调色。 */
@Composable
internal fun RankingRow(rank: Int, item: DramaItem, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DramaColors.card).clickable(onClick = onOpen).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 30dp width keeps covers aligned whether the rank has one digit or two; ranks 1
        // to 3 use the accent colour.
        Text("$rank", color = if (rank <= 3) DramaColors.accent else DramaColors.textTertiary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(30.dp))
        DramaCover(item.cover, Modifier.width(60.dp).aspectRatio(3f / 4f))
        Spacer(Modifier.width(10.dp))
        // The category fills the extra line; a blank category hides that line because DramaRowText
        // skips blank extras.
        DramaRowText(item, item.category)
    }
}

/** 追剧一行：封面 + 标题 + 「看到第 N 集」提示（[showReminder]）或集数。 */
@Composable
internal fun HistoryRow(item: DramaItem, showReminder: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DramaColors.card).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DramaCover(item.cover, Modifier.width(60.dp).aspectRatio(3f / 4f))
        Spacer(Modifier.width(10.dp))
        // The reminder shows only when showReminder is set and an episode was recorded (index
        // above 0). Otherwise the empty string suppresses the middle line.
        DramaRowText(item, if (showReminder && item.index > 0) "看到第${item.index}集" else "")
    }
}

/**
 * The RowScope receiver is needed for weight(1f), which gives this column the width left after the
 * cover and spacer.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.DramaRowText(item: DramaItem, extra: String) {
    Column(Modifier.weight(1f)) {
        Text(item.title, color = DramaColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The middle line appears only for a non-blank extra, so rows without one are a line
        // shorter.
        if (extra.isNotBlank()) Text(extra, color = DramaColors.accent, fontSize = 12.sp)
        Text(item.episodeText, color = DramaColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun DramaCover(url: String, modifier: Modifier) {
    // The divider-coloured box is the placeholder. For a blank URL no image request is made, and
    // the placeholder stays.
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(DramaColors.divider)) {
        if (url.isNotBlank()) AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}
