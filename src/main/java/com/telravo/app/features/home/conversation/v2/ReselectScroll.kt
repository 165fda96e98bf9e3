/*
 * Scrolls the conversation list on a message-tab reselect, aiming at the first entry hasUnread
 * accepts, or else the top. The reselect must first be consumed from HomeTabReselect; a false
 * result skips the scroll.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.features.home.HomeTabReselect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun reselectScroll(
    entries: List<ListEntry>,
    scope: CoroutineScope,
    messageReselect: State<Boolean>,
    userScrolledList: MutableState<Boolean>,
    listState: LazyListState,
) {
    // Scroll to the first unread conversation (or the top) on message tab reselect
    if (messageReselect.value && entries.isNotEmpty()) {
        if (!HomeTabReselect.consumeMessageReselect()) return
        val unreadIndex = entries.indexOfFirst { hasUnread(it) }
        val targetIndex = if (unreadIndex >= 0) unreadIndex else 0
        // Example: if the first unread entry is at index 3, the list is marked user-scrolled; with
        // no unread entry the target is 0 and the flag is left alone.
        if (targetIndex != 0) userScrolledList.value = true
        scope.launch {
            listState.animateScrollToItem(targetIndex)
        }
    }
}
