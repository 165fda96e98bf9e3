/*
 * Moves an image pager to the next image, wrapping to the first, once scrolling has stayed stopped
 * through the wait.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private class GalleryAutoScroll(
    private val images: List<String>,
    private val videoPageOffset: Int,
    private val pagerState: PagerState,
) {
    suspend operator fun invoke(page: Int) {
        if (images.size < 2 || page < videoPageOffset) return
        // Wait until the user stops scrolling, then give them 3 seconds before advancing.
        while (true) {
            snapshotFlow { pagerState.isScrollInProgress }.first { !it }
            delay(3_000)
            // A scroll that starts during the delay restarts the wait.
            if (!pagerState.isScrollInProgress) break
        }
        // With offset 1, three images and page 3: 1 + (3 % 3) = 1, the first image.
        val next = videoPageOffset + ((page - videoPageOffset + 1) % images.size)
        pagerState.animateScrollToPage(next)
    }
}
