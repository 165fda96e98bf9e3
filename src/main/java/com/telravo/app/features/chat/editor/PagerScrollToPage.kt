/*
 * Animates a pager to a given page index from a coroutine.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPage(pagerState: PagerState, idx: Int) {
    // Suspends until the animation finishes or the coroutine is cancelled.
    pagerState.animateScrollToPage(idx)
}
