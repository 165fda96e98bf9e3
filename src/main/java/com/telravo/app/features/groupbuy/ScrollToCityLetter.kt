/*
 * Jumps the city list to the first index for a letter; a letter with no entry scrolls to the top.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.LazyListState

/** 滚动到首字母分组 */
private suspend fun scrollToCityLetter(
    listState: LazyListState,
    letterStartIndex: Map<Char, Int>,
    letter: Char
) {
    listState.scrollToItem(letterStartIndex[letter] ?: 0)
}
