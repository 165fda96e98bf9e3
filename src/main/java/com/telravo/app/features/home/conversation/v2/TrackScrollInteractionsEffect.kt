/*
 * Sets userScrolledList to true on each drag start, the flag autoScrollToTopEffect checks before
 * pinning to the top; it never resets it and collects until cancelled.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun trackScrollInteractionsEffect(
    listState: LazyListState,
    userScrolledList: MutableState<Boolean>,
) {
    listState.interactionSource.interactions.collect { interaction ->
        if (interaction is DragInteraction.Start) {
            userScrolledList.value = true
        }
    }
}
