/*
 * Toggles a post's like on the server, then replaces the matching post in the video list and the
 * feed lists with an updated copy. Any exception shows a failure toast.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

/**
 * 点赞/取消点赞帖子
 */
private suspend fun likePostAction(
    post: CirclePostItem,
    videoPosts: SnapshotStateList<CirclePostItem>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    scope: kotlinx.coroutines.CoroutineScope,
    toastJobDelegate: MutableState<kotlinx.coroutines.Job?>,
    toastMessageDelegate: MutableState<String>
) {
    try {
        // The lists change only after this call returns without throwing, so a failed request
        // leaves them untouched.
        if (post.isLiked) CircleApi.unlikePost(post.id) else CircleApi.likePost(post.id)

        // 更新 videoPosts
        val vpIndex = videoPosts.indexOfFirst { it.id == post.id }
        if (vpIndex >= 0) {
            val vp = videoPosts[vpIndex]
            // New values come from the passed post, not vp: for example, a liked post with
            // likeCount 0 becomes unliked with 0, because coerceAtLeast keeps the count from going
            // negative.
            videoPosts[vpIndex] = vp.copy(
                isLiked = !post.isLiked,
                likeCount = if (post.isLiked) (post.likeCount - 1).coerceAtLeast(0) else post.likeCount + 1
            )
        }

        // 更新 feedPosts
        updateFeedPost(feedPosts, post.id) {
            it.copy(
                isLiked = !post.isLiked,
                likeCount = if (post.isLiked) (post.likeCount - 1).coerceAtLeast(0) else post.likeCount + 1
            )
        }
    } catch (e: Exception) {
        showToast(scope, toastJobDelegate, toastMessageDelegate, "操作失败")
    }
}
