package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun followUserAction(
    currentDetailPost: CirclePostItem,
    detailPost: MutableState<CirclePostItem?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    scope: CoroutineScope,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>
) {
    val post = currentDetailPost
    try {
        // Local state flips only after the API call returns, so a failed request leaves detailPost
        // and the feeds unchanged.
        if (post.isFollowed) CircleApi.unfollowUser(post.userId) else CircleApi.followUser(post.userId)
        val updated = post.copy(isFollowed = !post.isFollowed)
        detailPost.value = updated
        updateFeedPost(feedPosts, updated.id) { updated }
        // The message follows the new state: after a follow, isFollowed is true and "已关注" is
        // shown.
        showToast(scope, toastJob, toastMessage, if (updated.isFollowed) "已关注" else "已取消关注")
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "操作失败")
    }
}
