/*
 * Parts of the in-conversation message search (MessageSearchScreen): the search bar, the tab
 * strip, the paged result list and one result row with the query highlighted.
 */
package com.telravo.app.features.chat.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.ChatTimeFormatter
import com.telravo.app.features.chat.MessageItemUI

/**
 * PageBg is internal, so it is visible across the module, while the other three colors stay
 * private to this file.
 */
internal val PageBg = Color(0xFFF5F6F8)
private val Accent = Color(0xFF6366F1)
private val Ink = Color(0xFF1F2937)
private val Muted = Color(0xFF9CA3AF)

@Composable
internal fun MessageSearchTopBar(query: String, onQueryChange: (String) -> Unit, onBack: () -> Unit, focusRequester: FocusRequester) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("‹", fontSize = 26.sp, color = Ink, modifier = Modifier.clickable(onClick = onBack).padding(end = 10.dp))
        // The hint is composed only while query is empty, and inner() comes after it, so typed
        // text and the cursor draw in the same padded box; the caller's focusRequester is attached
        // to the field itself.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            textStyle = TextStyle(fontSize = 15.sp, color = Ink),
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(PageBg).padding(horizontal = 12.dp, vertical = 9.dp)
                .focusRequester(focusRequester),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("搜索聊天记录", fontSize = 15.sp, color = Muted)
                inner()
            },
        )
    }
}

/**
 * Shows one chip per MessageSearchTab entry, in declaration order, inside a horizontal scroll;
 * tapping the chip that is already active still calls onTabSelected with that tab.
 */
@Composable
internal fun TabBar(tab: MessageSearchTab, onTabSelected: (MessageSearchTab) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp)) {
        MessageSearchTab.entries.forEach { t ->
            val active = t == tab
            Text(
                t.label,
                fontSize = 14.sp,
                color = if (active) Color.White else Ink,
                modifier = Modifier.padding(horizontal = 4.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (active) Accent else PageBg).clickable { onTabSelected(t) }.padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}

/** 结果列表：滚到底部附近时加载下一页。 */
@Composable
internal fun ResultsList(
    results: List<MessageItemUI>,
    query: String,
    tab: MessageSearchTab,
    isGroup: Boolean,
    isLoading: Boolean,
    hasMore: Boolean,
    initialLoaded: Boolean,
    onLoadMore: () -> Unit,
    onOpenMessage: (MessageItemUI) -> Unit,
) {
    // The empty message appears only after the first load has finished and nothing is loading;
    // before that, an empty list is shown, plus the spinner row while loading.
    if (initialLoaded && results.isEmpty() && !isLoading) {
        Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
            // A blank query on the ALL tab gets the prompt to type; any other empty result gets
            // the no-match text.
            Text(if (query.isBlank() && tab == MessageSearchTab.ALL) "输入关键词搜索聊天记录" else "没有找到相关消息", fontSize = 14.sp, color = Muted)
        }
        // This early return skips the remember calls below, so the scroll state is created fresh
        // whenever results reappear after the empty view.
        return
    }
    val listState = rememberLazyListState()
    // True when the last visible index is within three of the end: with 20 results, index 17
    // qualifies. With fewer than four results it is always true, since index 0 >= size - 3.
    val nearEnd by remember(results) { derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= results.size - 3 } }
    // Re-checks whenever nearEnd flips or a page grows the list, so a short page that leaves the
    // end still visible triggers the next load; a change to hasMore or isLoading alone does not
    // restart it.
    LaunchedEffect(nearEnd, results.size) { if (nearEnd && hasMore && !isLoading && results.isNotEmpty()) onLoadMore() }
    val content = ResultsItemContent(results, query, isGroup, onOpenMessage)
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // clientMsgID must be unique across results, because LazyColumn rejects duplicate keys.
        items(results.size, key = { results[it].clientMsgID }) { content(this, it) }
        // The spinner is an extra trailing item, present only while a page is loading.
        if (isLoading) item {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Accent)
            }
        }
    }
}

/** 一条结果：头像、发送者、时间、摘要（关键词高亮）。 */
@Composable
internal fun ResultRow(ui: MessageItemUI, query: String, isGroup: Boolean, onClick: () -> Unit) {
    // The listed content types get fixed bracketed labels; the red packet label adds its blessing,
    // or nothing if absent. Every other type shows ui.text.
    val summary = when (ui.contentType) {
        102 -> "[图片]"
        103 -> "[语音]"
        104 -> "[视频]"
        205 -> "[红包] ${ui.redPacketInfo?.blessing.orEmpty()}"
        206 -> "[转账]"
        else -> ui.text
    }
    val highlighted = buildAnnotatedString {
        val q = query.trim()
        var start = 0
        // Case-insensitive scan of the trimmed query: summary "Hello hello" with query " he "
        // gives highlighted "He", plain "llo ", highlighted "he", then the tail "llo". A blank
        // query skips the loop, and the whole summary is appended.
        while (q.isNotEmpty()) {
            val i = summary.indexOf(q, start, ignoreCase = true)
            if (i < 0) break
            append(summary.substring(start, i))
            withStyle(SpanStyle(color = Accent)) { append(summary.substring(i, i + q.length)) }
            // Advancing past the whole match keeps matches from overlapping: "aaa" with query "aa"
            // highlights only the first two letters.
            start = i + q.length
        }
        append(summary.substring(start))
    }
    Row(Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The PageBg circle behind the image is what shows until the avatar loads, or whenever no
        // image is drawn.
        AsyncImage(ui.senderFaceUrl, null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(CircleShape).background(PageBg))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(ui.senderNickname, fontSize = 13.sp, color = Muted, modifier = Modifier.weight(1f), maxLines = 1)
                Text(ChatTimeFormatter.format(ui.sendTime), fontSize = 12.sp, color = Muted)
            }
            // Capped at two lines, so a match past the second line is cut off by the ellipsis.
            Text(highlighted, fontSize = 15.sp, color = Ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
