/*
 * Deletes one reply on the server, then removes it from the shared reply cache keyed by its parent
 * comment's id. Success and failure each show a toast through showToast, using the shared toast
 * job and message states.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeleteVideoReplyLauncher(
    private val scope: CoroutineScope,
    private val reply: CircleCommentItem,
    private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    private val parent: CircleCommentItem,
    private val toastJobState: MutableState<Job?>,
    private val toastMessageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The delete runs before the cache update, so if it throws, the cache is never
                // touched and only the failure toast appears.
                CircleApi.deleteComment(reply.id)
                // Drop the deleted reply from its parent's cached reply list
                videoRepliesMap[parent.id] = videoRepliesMap[parent.id]?.filter { it.id != reply.id } ?: emptyList()
                showToast(scope, toastJobState, toastMessageState, "评论已删除")
            } catch (e: Exception) {
                showToast(scope, toastJobState, toastMessageState, "删除失败")
            }
        }
    }
}
