/*
 * Draws the grid cell at an index, preferring the url's entry in downloadStates over the emoji's
 * own download state.
 */
package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class EmojiGridItemContent(
  private val items: List<EmojiItemUI>,
  private val downloadStates: Map<String, DownloadState>,
  private val onEmojiClick: (EmojiItemUI) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val emoji = items[index]
    val state =
        downloadStates[emoji.url] ?: emoji.downloadState
    // Keyed on callback and emoji, so recomposition reuses the same lambda until either changes.
    val onClick = remember(onEmojiClick, emoji) { { onEmojiClick(emoji) } }
    EmojiGridItem(
        ui = emoji,
        state = state,
        onClick = onClick
    )
  }
}
