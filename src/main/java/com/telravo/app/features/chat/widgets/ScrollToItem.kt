/*
 * Animates the list to item idx and suspends until the scroll ends.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
