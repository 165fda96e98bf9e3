package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun toggleLike(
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
        // Detail view and every feed list get the same copy; if the API call threw, none change.
        detailPost.value = updated
        feedPosts.updateFeedPost(updated.id) { updated }
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "操作失败")
    }
}
