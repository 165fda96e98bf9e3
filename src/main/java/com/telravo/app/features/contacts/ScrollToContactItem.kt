/*
 * Suspends while the list animates toward the item at position target.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.lazy.LazyListState

/** 滚动到指定通讯录项。 */
internal suspend fun scrollToContactItem(listState: LazyListState, target: Int) {
    listState.animateScrollToItem(target)
}
