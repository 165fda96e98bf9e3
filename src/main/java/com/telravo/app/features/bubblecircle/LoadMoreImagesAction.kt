/*
 * Fetches page nextPage (15 posts) for tabFilter, keeps visible image posts not already shown,
 * appends them, then stores hasMore and the page. Errors are only logged, so page and hasMore stay
 * as they were.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

/**
 * 加载更多图片帖
 */
private suspend fun loadMoreImagesAction(
    nextPage: Int,
    tabFilter: String,
    imagePosts: SnapshotStateList<CirclePostItem>,
    imageHasMoreDelegate: MutableState<Boolean>,
    imagePageDelegate: MutableState<Int>,
    isLoadingMoreImagesDelegate: MutableState<Boolean>
) {
    try {
        try {
            val (newPosts, hasMore) = CircleApi.getPostList(nextPage, 15, tabFilter)
            // 过滤可见帖子，只取图片
            val visible = discoverVisiblePosts(newPosts)
            // Hash set gives fast id lookups, so posts repeated across pages are skipped.
            val existingIds = imagePosts.map { it.id }.toHashSet()
            val imgPosts = visible.filter { displayType(it) == PostType.IMAGE && it.id !in existingIds }

            imagePosts.addAll(imgPosts)
            imageHasMoreDelegate.value = hasMore
            // The page advances only on success, so a retry requests the same nextPage again.
            imagePageDelegate.value = nextPage
            log("imageLoadMore", "page=$nextPage, loaded=${imgPosts.size} images, hasMore=$hasMore")
        } catch (e: Exception) {
            log("imageLoadMore", "error: ${e.message}")
        }
    } finally {
        // Runs on every exit path, so the loading flag never stays stuck.
        isLoadingMoreImagesDelegate.value = false
    }
}
