/*
 * Renders one cell of a lazy emoji grid by index. A download state tracked by URL in the map takes
 * precedence over the item's own state.
 */
package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LikeGridItemContent(
    private val items: List<EmojiItemUI>,
    private val downloadStates: Map<String, DownloadState>,
    private val onEmojiClick: (EmojiItemUI) -> Unit,
    private val onEmojiLongClick: (EmojiItemUI) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int){
        val item = items[index]
        val downloadState = downloadStates[item.url] ?: item.downloadState
        // Each callback is remembered with its handler and item as keys, so it is recreated only
        // when either changes.
        EmojiGridItem(
            ui = item,
            state = downloadState,
            onClick = remember(onEmojiClick, item) {
                // 给每个表情创建一个稳定的回调
                { onEmojiClick(item) }
            },
            onLongClick = remember(onEmojiLongClick, item) {
                { onEmojiLongClick(item) }
            }
        )
    }
}
