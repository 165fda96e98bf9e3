/*
 * Deletes one reply on the server, then removes it from its parent's cached reply list and shows a
 * toast for the result.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DeleteReplyAction(private val preview: CircleCommentItem, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val parent: CircleCommentItem, private val scope: CoroutineScope, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // If the server call throws, the method returns before touching the map, so the reply
        // stays visible and only the failure toast appears.
        try {
            CircleApi.deleteComment(preview.id)
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
            return
        }
        try {
            // A missing entry is treated as empty, which stores an empty list under the parent id.
            // For example, cached replies [a, b, c] with preview b become [a, c].
            videoRepliesMap[parent.id] = (videoRepliesMap[parent.id] ?: emptyList()).filter { it.id != preview.id }
            showToast(scope, toastJob, toastMessage, "评论已删除")
        } catch (e: Exception) {
            showToast(scope, toastJob, toastMessage, "删除失败")
        }
    }
}
