/*
 * Wraps a reply deletion as a no-argument callback that starts DeleteReplyAction in the stored
 * scope for one reply and its parent comment.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeleteReplyLauncher(private val scope: CoroutineScope, private val preview: CircleCommentItem, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val parent: CircleCommentItem, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : () -> Unit {

    /**
     * Nothing waits on the launched job, so the caller gets control back before the server call
     * finishes.
     */
    override fun invoke() {
        scope.launch(block = DeleteReplyAction(preview, videoRepliesMap, parent, scope, toastJob, toastMessage))
    }
}
