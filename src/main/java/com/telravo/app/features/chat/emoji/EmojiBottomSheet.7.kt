package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.ChatTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.add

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
