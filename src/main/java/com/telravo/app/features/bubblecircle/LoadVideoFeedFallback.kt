/*
 * Opens the video swipe view using page 1 of the video feed as a fallback, and keeps the swipe
 * position on the post that was tapped. On success the shared list, the paging flag and the swipe
 * index are all replaced. The loading flag and the view switch are always applied last, whether or
 * not the request succeeds.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

private suspend fun loadVideoFeedFallback(
    post: CirclePostItem,
    currentView: MutableState<BubbleCircleView>,
    videoPosts: SnapshotStateList<CirclePostItem>,
    videoSwipeIndex: MutableState<Int>,
    videoHasMore: MutableState<Boolean>,
    videoFilter: MutableState<String>,
    isLoadingVideoFeed: MutableState<Boolean>
) {
    try {
        // The list is filled only after this request and the filtering step both succeed, so a
        // failure leaves the current list and the current index unchanged.
        val (feedPosts, hasMore) = CircleApi.getVideoFeed(1, 10, videoFilter.value)
        val safePosts = discoverVisiblePosts(feedPosts)
        videoPosts.clear()
        videoPosts.addAll(safePosts)
        videoHasMore.value = hasMore
        val targetIndex = videoPosts.indexOfFirst { it.id == post.id }
        // If the tapped post is at position 3 of the filtered page, the index becomes 3; if it is
        // missing from that page, the index becomes 0.
        videoSwipeIndex.value = if (targetIndex >= 0) targetIndex else 0
        log("videoFeed", "fallback page=1, size=${safePosts.size}, hasMore=$hasMore")
    } catch (e: Exception) {
        log("videoFeed", "error: ${e.message}")
    } finally {
        // This is in finally, so a failed request still clears the spinner and still opens the
        // swipe view, showing whatever list it already held.
        isLoadingVideoFeed.value = false
        currentView.value = BubbleCircleView.VIDEO_SWIPE
    }
}
