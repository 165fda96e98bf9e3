/*
 * Turns a delete request for a top-level comment into a no-argument callback. Each call launches
 * DeleteCommentAction in the stored scope, handing over the comment, the top-level list, the
 * replies map and the shared toast state unchanged.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeleteCommentLauncher(private val scope: CoroutineScope, private val parent: CircleCommentItem, private val videoComments: SnapshotStateList<CircleCommentItem>, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : () -> Unit {

    /**
     * The returned Job is discarded, so this returns at once and repeated calls each start their
     * own deletion.
     */
    override fun invoke() {
        scope.launch(block = DeleteCommentAction(parent, videoComments, videoRepliesMap, scope, toastJob, toastMessage))
    }
}
