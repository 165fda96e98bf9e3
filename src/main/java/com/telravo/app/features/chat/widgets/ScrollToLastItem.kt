/*
 * Animates the list to its last chat item, using the chat item count to find the target index.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.lazy.LazyListState

import com.telravo.app.features.chat.ChatListItem

suspend fun scrollToLastItem(listState: LazyListState, listItems: List<ChatListItem>) {
    // For an empty list lastIndex is -1, so the function returns here without scrolling.
    if (listItems.isEmpty()) return
    listState.animateScrollToItem(listItems.lastIndex)
}
