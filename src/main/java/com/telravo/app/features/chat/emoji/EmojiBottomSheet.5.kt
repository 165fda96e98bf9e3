package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme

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
        // Returning here means the grid is never composed for an empty list. The hint box takes
        // the caller's modifier instead.
        return
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        contentPadding = PaddingValues(4.dp, 12.dp, 4.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Keys must be unique within the grid, so the pack id is joined with the emoji id. The
        // same id can then appear in two packs, and items keep their state when the list changes.
        // A repeated pack and id pair would make the lazy grid throw.
        items(
            emojis,
            key = { emoji ->
                "${emoji.packId}_${emoji.id}"
            }
        ) { emoji ->
            EmojiGridItem(
                item = emoji,
                downloadStates = downloadStates,
                onEmojiClick = onEmojiClick
            )
        }
    }
}
