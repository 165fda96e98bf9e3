/*
 * Toggles following of a post's author on the server and mirrors the new state into local post
 * lists. The public function writes a flipped copy of the detail post into the detail state and
 * the feed lists. The private overload changes only isFollowed on the matching video and feed
 * entries. Both show a failure toast and change nothing if the server call throws.
 */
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
        if (post.isFollowed) CircleApi.unfollowUser(post.userId) else CircleApi.followUser(post.userId)
        val updated = post.copy(isFollowed = !post.isFollowed)
        detailPost.value = updated
        updateFeedPost(feedPosts, updated.id) { updated }
        showToast(scope, toastJob, toastMessage, if (updated.isFollowed) "已关注" else "已取消关注")
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "操作失败")
    }
}

/**
 * 关注/取消关注用户
 */
private suspend fun followUserAction(
    post: CirclePostItem,
    videoPosts: SnapshotStateList<CirclePostItem>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    scope: kotlinx.coroutines.CoroutineScope,
    toastJobDelegate: MutableState<kotlinx.coroutines.Job?>,
    toastMessageDelegate: MutableState<String>
) {
    try {
        if (post.isFollowed) CircleApi.unfollowUser(post.userId) else CircleApi.followUser(post.userId)

        // 更新 videoPosts
        val vpIndex = videoPosts.indexOfFirst { it.id == post.id }
        if (vpIndex >= 0) {
            val vp = videoPosts[vpIndex]
            // The new flag comes from post, not vp, so e.g. post.isFollowed true calls unfollow
            // and sets false whatever vp held.
            videoPosts[vpIndex] = vp.copy(isFollowed = !post.isFollowed)
        }

        // 更新 feedPosts
        updateFeedPost(feedPosts, post.id) {
            it.copy(isFollowed = !post.isFollowed)
        }
        // The toast uses the negated old flag, which is the state just set.
        showToast(scope, toastJobDelegate, toastMessageDelegate, if (!post.isFollowed) "已关注" else "已取消关注")
    } catch (e: Exception) {
        showToast(scope, toastJobDelegate, toastMessageDelegate, "操作失败")
    }
}
