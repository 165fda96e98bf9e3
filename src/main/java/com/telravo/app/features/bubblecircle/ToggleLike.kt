/*
 * Likes or unlikes a post remotely, and after the call succeeds it writes the flipped flag and the
 * adjusted count locally. The first overload updates the detail state and the feed lists with one
 * copy. The second overload updates only the feed lists, and it keeps each list item's other
 * fields.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun toggleLike(
    detailPost: MutableState<CirclePostItem?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    currentDetailPost: CirclePostItem,
    scope: CoroutineScope,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>
) {
    try {
        if (currentDetailPost.isLiked) {
            CircleApi.unlikePost(currentDetailPost.id)
        } else {
            CircleApi.likePost(currentDetailPost.id)
        }
        val updated = currentDetailPost.copy(
            isLiked = !currentDetailPost.isLiked,
            likeCount = if (currentDetailPost.isLiked) {
                (currentDetailPost.likeCount - 1).coerceAtLeast(0)
            } else {
                currentDetailPost.likeCount + 1
            }
        )
        detailPost.value = updated
        // The lambda ignores the current list item, so every matching entry is replaced by the
        // detail copy.
        feedPosts.updateFeedPost(updated.id) { updated }
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "操作失败")
    }
}

internal suspend fun toggleLike(
    itemState: CirclePostItem,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    scope: CoroutineScope, toastJob: MutableState<Job?>, toastMessage: MutableState<String?>
) {
    try {
        if (itemState.isLiked) CircleApi.unlikePost(itemState.id) else CircleApi.likePost(itemState.id)
        // The like fields are computed from itemState but are copied onto each list item, so that
        // item's other fields stay as they are.
        updateFeedPost(feedPosts, itemState.id) {
            val newLiked = !itemState.isLiked; val newCount = if (itemState.isLiked) (itemState.likeCount - 1).coerceAtLeast(0) else itemState.likeCount + 1
            it.copy(likeCount = newCount, isLiked = newLiked)
        }
        // The catch both logs the error and shows a toast, and it leaves the feed lists unchanged.
        log("like", "postId=${itemState.id}, newLiked=${!itemState.isLiked}")
    } catch (e: Exception) { log("like", "error: ${e.message}"); showToast(scope, toastJob, toastMessage, "操作失败") }
}
