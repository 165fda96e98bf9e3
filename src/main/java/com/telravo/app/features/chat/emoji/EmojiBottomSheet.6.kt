package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme

@Composable
private fun EmojiCategoryGrid(
    sections: List<EmojiPackSection>,
    downloadStates: Map<String, DownloadState>,
    onEmojiClick: (EmojiItemUI) -> Unit,
    emptyHint: String,
    modifier: Modifier = Modifier
) {
    // This also holds for an empty sections list, so the hint shows instead of an empty grid.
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
        for (section in sections) {
            // Empty packs get neither a header nor cells, matching how showSectionHeaders counts
            // only packs with items.
            if (section.items.isEmpty()) continue
            if (showSectionHeaders) {
                // Spanning maxLineSpan makes the header take a full row of the five columns, so
                // each pack starts on a new row.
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
            // Keys must be unique across the whole grid, so the pack id is prefixed; the same
            // emoji id in two packs would otherwise collide. The "p" prefix also keeps these keys
            // apart from the "section_" header keys.
            items(
                count = section.items.size,
                key = { i ->
                    val item = section.items[i]
                    "p${section.pack.id}_${item.id}"
                },
                contentType = { null }
            ) { index ->
                val emoji = section.items[index]
                EmojiGridCell(
                    emoji = emoji,
                    downloadState = emojiDownloadStateFor(emoji, downloadStates[emoji.localPath]),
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
        // Uses the same five-column layout and padding as the category grid; only the cell content
        // differs.
        likeGridContent(
            pendingUpload = pendingUpload,
            items = items,
            onAddClick = onAddClick,
            downloadStates = downloadStates,
            onEmojiClick = onEmojiClick,
            onEmojiLongClick = onEmojiLongClick,
            lazyGridScope = this
        )
    }
}
