/*
 * Follows or unfollows the author of a post, then changes that author's follow flag in every feed
 * list passed in, and shows a toast. The local lists change only after the remote call returns
 * without throwing.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun toggleFollow(
    post: CirclePostItem,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    scope: CoroutineScope,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>
) {
    try {
        // This branches on the flag the post had before the toggle.
        if (post.isFollowed) {
            CircleApi.unfollowUser(post.userId)
        } else {
            CircleApi.followUser(post.userId)
        }
        feedPosts.forEach { list ->
            for (i in list.indices) {
                val item = list[i]
                if (item.userId == post.userId) {
                    // The new value comes from the tapped post and not from each item, so every
                    // post by this author ends up with the same state.
                    list[i] = item.copy(isFollowed = !post.isFollowed)
                }
            }
        }
        // The post still holds its old flag here, so the message is chosen by the state before the
        // toggle.
        showToast(scope, toastJob, toastMessage, if (post.isFollowed) "已取消关注" else "已关注")
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "操作失败")
    }
}
