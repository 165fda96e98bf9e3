package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Deletes a top-level comment on the server, then drops it and its cached replies from local
 * state.
 */
internal class DeleteCommentAction(private val parent: CircleCommentItem, private val videoComments: SnapshotStateList<CircleCommentItem>, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val scope: CoroutineScope, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            // On a failed request it returns early, so the local lists stay as they were.
            CircleApi.deleteComment(parent.id)
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
            return
        }
        try {
            // Every entry with this id is removed, including duplicates.
            videoComments.removeAll { it.id == parent.id }
            videoRepliesMap.remove(parent.id)
            showToast(scope, toastJob, toastMessage, "评论已删除")
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
        }
    }
}
