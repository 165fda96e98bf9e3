/*
 * Fetches one more page from the video feed or the post list and appends only new video posts to
 * the video list.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

suspend fun loadVideoFeedAction(
    fromVideoFeed: Boolean,
    nextPage: Int,
    tabFilter: String,
    videoPosts: SnapshotStateList<CirclePostItem>,
    videoHasMore: MutableState<Boolean>,
    videoPage: MutableState<Int>,
    isLoadingMoreVideos: MutableState<Boolean>
) {
    try {
        val (posts, hasMore) = if (fromVideoFeed) {
            CircleApi.getVideoFeed(page = nextPage, pageSize = 10, filter = tabFilter)
        } else {
            CircleApi.getPostList(page = nextPage, pageSize = 15, filter = tabFilter)
        }

        // Keep only video posts that are not already in the list
        val newVideos = discoverVisiblePosts(posts).filter {
            displayType(it) == PostType.VIDEO && videoPosts.none { current -> current.id == it.id }
        }

        // Page and hasMore update even when no videos came back, e.g. a page of 15 non-video posts
        // still advances videoPage.
        videoPosts.addAll(newVideos)
        videoHasMore.value = hasMore
        videoPage.value = nextPage
        log("videoLoadMore", "page=$nextPage, via=${if (fromVideoFeed) "video-feed" else "posts"}, loaded=${newVideos.size} videos, hasMore=$hasMore")
    } catch (e: Exception) {
        log("videoLoadMore", "error: ${e.message}")
    } finally {
        isLoadingMoreVideos.value = false
    }
}
