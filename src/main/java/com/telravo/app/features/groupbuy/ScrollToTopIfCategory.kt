/*
 * Jumps the store list to its first item without animation, only in category mode.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopIfCategory(
    isCategoryMode: Boolean,
    listState: LazyListState,
) {
    if (isCategoryMode) {
        listState.scrollToItem(index = 0, scrollOffset = 0)
    }
}
