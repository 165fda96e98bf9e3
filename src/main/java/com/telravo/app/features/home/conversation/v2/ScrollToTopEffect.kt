/*
 * Jumps the list to its first item, without animation, when neither the initial load nor a refresh
 * is running and conversations exist; otherwise nothing moves.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.telravo.app.features.home.conversation.ConversationItemUI

suspend fun scrollToTopEffect(
    listState: LazyListState,
    initialLoading: State<Boolean>,
    refreshing: State<Boolean>,
    conversations: State<List<ConversationItemUI>>,
) {
    if (!initialLoading.value && !refreshing.value &&
        conversations.value.isNotEmpty()
    ) {
        listState.scrollToItem(0)
    }
}
