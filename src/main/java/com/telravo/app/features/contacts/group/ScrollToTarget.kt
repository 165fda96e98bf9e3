/*
 * Animates the lazy list's scroll to the item at a given index.
 */
package com.telravo.app.features.contacts.group

import androidx.compose.foundation.lazy.LazyListState

/** 平滑滚动到 [target]。 */
private suspend fun LazyListState.scrollToTarget(target: Int) {
    animateScrollToItem(target)
}
