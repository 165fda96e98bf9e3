/*
 * Binds one parent comment to the shared reply-paging state so a UI element can trigger loading
 * its replies without holding those maps itself.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.model.CircleCommentItem
import kotlinx.coroutines.CoroutineScope

internal class LoadRepliesCallback(private val parent: CircleCommentItem, private val videoRepliesLoading: SnapshotStateMap<String, Boolean>, private val videoRepliesPage: SnapshotStateMap<String, Int>, private val scope: CoroutineScope, private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>, private val videoRepliesHasMore: SnapshotStateMap<String, Boolean>) : () -> Unit {

    /**
     * Only the parent's id is passed on. The loading, page, list and has-more maps are shared with
     * every other comment's callback and keyed by that id.
     */
    override fun invoke() {
        loadVideoReplies(videoRepliesLoading, videoRepliesPage, scope, videoRepliesMap, videoRepliesHasMore, parent.id)
    }
}
