/*
 * Wraps loadVideoReplies as a no-argument callback for one parent comment. It passes along the
 * shared loading, page, reply-list and has-more maps, all held as SnapshotStateMap.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope

internal class LoadVideoRepliesAction(
    private val parent: CircleCommentItem,
    private val videoRepliesLoading: SnapshotStateMap<String, Boolean>,
    private val videoRepliesPage: SnapshotStateMap<String, Int>,
    private val scope: CoroutineScope,
    private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    private val videoRepliesHasMore: SnapshotStateMap<String, Boolean>
) : () -> Unit {

    override fun invoke() {
        // parent.id is passed as commentId. It matches the key that the delete flow uses for this
        // parent's entry in videoRepliesMap.
        loadVideoReplies(
            loadingMap = videoRepliesLoading,
            pageMap = videoRepliesPage,
            scope = scope,
            videoRepliesMap = videoRepliesMap,
            videoRepliesHasMore = videoRepliesHasMore,
            commentId = parent.id
        )
    }
}
