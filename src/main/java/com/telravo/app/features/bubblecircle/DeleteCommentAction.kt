/*
 * Deletes a comment on the server, then brings the local Compose state into line with it. The
 * top-level function serves the post detail view: it reloads or trims the comment list, strips the
 * comment from loaded reply lists, lowers the comment count and passes the updated post to the
 * feed lists. The class does the same for the video view as a callable suspend function. In both,
 * local state changes only after the server call returns without throwing.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

suspend fun deleteCommentAction(
    commentId: String,
    detailComments: SnapshotStateList<CircleCommentItem>,
    detailRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    scope: CoroutineScope,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>,
    detailPostId: MutableState<String>,
    detailCommentsPage: MutableState<Int>,
    detailCommentsHasMore: MutableState<Boolean>,
    detailPost: MutableState<CirclePostItem?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>
) {
    // A failed server delete shows the failure toast and returns before any list or count is
    // changed.
    try {
        CircleApi.deleteComment(commentId)
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "删除失败")
        return
    }
    try {
        showToast(scope, toastJob, toastMessage, "评论已删除")
        // Page 1 is fetched again instead of removing the comment locally, so any later pages
        // already loaded are discarded and paging restarts at 1. If that fetch fails, the
        // comment is removed from the local list instead.
        try {
            val (comments, hasMore) = CircleApi.getComments(detailPostId.value, page = 1)
            val enriched = enrichL1Comments(comments)
            detailComments.clear()
            detailComments.addAll(enriched)
            detailCommentsPage.value = 1
            detailCommentsHasMore.value = hasMore
        } catch (e: Exception) {
            detailComments.removeAll { it.id == commentId }
        }

        // Drop the deleted comment from any loaded reply list that contains it
        val keys = detailRepliesMap.keys.toList()
        // Keys are copied first so entries can be reassigned without walking the map's live key
        // view; only lists holding the comment are rewritten.
        keys.forEach { parentId ->
            val replies = detailRepliesMap[parentId] ?: return@forEach
            if (replies.any { it.id == commentId }) {
                detailRepliesMap[parentId] = replies.filterNot { it.id == commentId }
            }
        }

        val updatedPost = detailPost.value?.let {
            // The count drops by one and is floored at zero, so 0 stays 0 rather than becoming -1.
            it.copy(commentCount = (it.commentCount - 1).coerceAtLeast(0))
        }
        if (updatedPost != null) {
            detailPost.value = updatedPost
            updateFeedPost(feedPosts, updatedPost.id) { updatedPost }
        }
    } catch (e: Exception) {
        showToast(scope, toastJob, toastMessage, "删除失败")
    }
}

internal class DeleteCommentAction(private val parent: CircleCommentItem, private val videoComments: SnapshotStateList<CircleCommentItem>, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val scope: CoroutineScope, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            CircleApi.deleteComment(parent.id)
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
            return
        }
        try {
            // The replies map only loses the entry keyed by this comment's id; a copy of it inside
            // another comment's reply list stays.
            videoComments.removeAll { it.id == parent.id }
            videoRepliesMap.remove(parent.id)
            showToast(scope, toastJob, toastMessage, "评论已删除")
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
        }
    }
}
