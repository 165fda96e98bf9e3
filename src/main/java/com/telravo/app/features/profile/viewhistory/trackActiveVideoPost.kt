/*
 * Reads layout and posts inside snapshotFlow, so it recomputes when either changes, and writes
 * into the caller's activeVideoPostId. It suspends in collect until cancelled; a null result keeps
 * the previous id.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType

import kotlinx.coroutines.flow.filterNotNull

// Once scrolling stops, marks the most visible video post (at least half shown) as active.
internal suspend fun trackActiveVideoPost(
    listState: LazyListState,
    posts: State<List<CirclePostItem>>,
    activeVideoPostId: MutableState<String?>,
) {
    snapshotFlow {
        // During scrolling, and for an empty viewport, null is emitted and then dropped by
        // filterNotNull.
        if (listState.isScrollInProgress) {
            return@snapshotFlow null
        }
        val layoutInfo = listState.layoutInfo
        val viewportSize = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
        if (viewportSize <= 0) {
            return@snapshotFlow null
        }
        layoutInfo.visibleItemsInfo
            .mapNotNull { itemInfo ->
                val visibleStart = maxOf(itemInfo.offset, 0)
                // Viewport 1000, item at offset -300 with size 800: 500 of 800 pixels show, ratio
                // 0.625.
                val visibleEnd = minOf(itemInfo.offset + itemInfo.size, viewportSize)
                val visiblePixels = maxOf(0, visibleEnd - visibleStart)
                // An item taller than the viewport is measured against the viewport, so filling it
                // gives ratio 1; zero size gives ratio 0 without dividing.
                val occupied = itemInfo.size.coerceAtMost(viewportSize).takeIf { it > 0 } ?: 0
                val ratio = if (occupied > 0) visiblePixels.toFloat() / occupied.toFloat() else 0f
                // An index with no matching post is skipped.
                val post = posts.value.getOrNull(itemInfo.index)
                if (post == null || post.displayType() != PostType.VIDEO || ratio < 0.5f) {
                    null
                } else {
                    post.id to ratio
                }
            }
            .maxByOrNull { it.second }
            ?.first
    }
        .filterNotNull()
        .collect { postId ->
            activeVideoPostId.value = postId
        }
}
