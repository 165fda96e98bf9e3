/*
 * Renders one root comment of the open post's comment list, followed by its replies and the
 * controls for fetching more replies. The screen owns the snapshot lists and maps, keyed by
 * comment id; this code only reads them and passes the same holders to the action objects it
 * creates, so reads here recompose when those actions change them. The post being viewed is found
 * from `videoCommentPostIdState`, and its owner, together with the current user, decides which
 * delete and report callbacks each row gets. Rows appear in order: the root comment, its
 * `previewReplies`, then loaded replies and a button to load more or to expand.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable `(LazyItemScope, Int) -> Unit` item type, so a lazy list can call it
 * with each index into `items`. All the state fields are shared with the caller, and later calls
 * see what earlier actions wrote to them.
 */
class CommentListItem(
    private val items: List<CircleCommentItem>,
    private val videoPosts: SnapshotStateList<CirclePostItem>,
    private val videoCommentPostIdState: MutableState<String?>,
    private val feedPosts: List<CirclePostItem>,
    private val currentUserId: String,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val navigator: Navigator,
    private val videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    private val videoRepliesHasMore: SnapshotStateMap<String, Boolean>,
    private val videoRepliesLoading: SnapshotStateMap<String, Boolean>,
    private val videoComments: SnapshotStateList<CircleCommentItem>,
    private val toastJobState: MutableState<kotlinx.coroutines.Job?>,
    private val toastMessageState: MutableState<String>,
    private val videoReplyTargetState: MutableState<CircleCommentItem?>,
    private val videoRepliesPage: SnapshotStateMap<String, Int>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`, or the lookup throws.
        val comment = items[index]
        // The post is looked up in `videoPosts` first, and `BubbleCircleScreen.findFeedPost` is
        // used only when none of those ids matches.
        val currentPost = videoPosts.find { it.id == videoCommentPostIdState.value }
            ?: BubbleCircleScreen.findFeedPost(feedPosts, videoCommentPostIdState.value)
        // When neither source holds the post, the owner id falls back to an empty string.
        val currentPostOwnerId = currentPost?.userId ?: ""

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Main comment item
            CommentItem(
                item = comment,
                onDelete = if (comment.userId == currentUserId || currentPostOwnerId == currentUserId) {
                    // Delete is offered to the comment's author or the post's owner, and otherwise
                    // `null` is passed. Report is offered only for other users' comments, so a
                    // user never gets report on their own rows.
                    DeleteCommentLauncher(coroutineScope, comment, videoComments, videoRepliesMap, toastJobState, toastMessageState)
                } else null,
                onReport = if (comment.userId != currentUserId) {
                    ReportCommentUser(comment, navigator, coroutineScope, toastJobState, toastMessageState)
                } else null,
                onReplyClick = SetVideoReplyTargetAction(comment, videoReplyTargetState),
                onUserClick = OpenFriendProfileAction(navigator, comment),
                onOpenCommentImage = ShowImagesAction(comment)
            )

            // Render previewReplies first
            comment.previewReplies.forEach { reply ->
                CommentItem(
                    item = reply,
                    onDelete = if (reply.userId == currentUserId || currentPostOwnerId == currentUserId) {
                        // Preview replies follow the same author-or-owner delete rule as the root
                        // comment, but they get their own preview action classes.
                        DeleteReplyLauncher(coroutineScope, reply, videoRepliesMap, comment, toastJobState, toastMessageState)
                    } else null,
                    onReport = if (reply.userId != currentUserId) {
                        ReportReplyUser(reply, navigator, coroutineScope, toastJobState, toastMessageState)
                    } else null,
                    onReplyClick = SetReplyTargetForPreview(reply, videoReplyTargetState),
                    onOpenCommentImage = PreviewCommentImages(reply)
                )
            }

            // Render loaded replies directly below
            val replies = videoRepliesMap[comment.id]
            // A `null` entry means no replies have been fetched for this comment yet. In that case
            // this whole block is skipped and the expand button further down is shown in its
            // place.
            if (replies != null) {
                // Deduplicate: exclude replies already rendered as previewReplies above
                val previewIds = comment.previewReplies.map { it.id }.toSet()
                // A reply that is already among the previews is skipped, so it is drawn only once.
                // For example, with preview ids {a, b} and loaded replies [a, b, c], only c is
                // rendered here.
                replies.forEach { reply ->
                    if (previewIds.contains(reply.id)) return@forEach
                    CommentItem(
                        item = reply,
                        onDelete = if (reply.userId == currentUserId || currentPostOwnerId == currentUserId) {
                            DeleteVideoReplyLauncher(coroutineScope, reply, videoRepliesMap, comment, toastJobState, toastMessageState)
                        } else null,
                        onReport = if (reply.userId != currentUserId) {
                            ReportReplyAction(reply, navigator, coroutineScope, toastJobState, toastMessageState)
                        } else null,
                        onReplyClick = SetVideoReplyTargetAction(reply, videoReplyTargetState),
                        onOpenCommentImage = ReplyImagePreview(reply)
                    )
                }

                // "加载更多回复" button
                if (videoRepliesHasMore[comment.id] == true) {
                    // While a fetch for this comment is in progress, the click is disabled and a
                    // spinner replaces the label, which stops a second request for the same page
                    // from starting.
                    val isLoading = videoRepliesLoading[comment.id] == true
                    // A new action is built on every recomposition, but it wraps the same shared
                    // maps. It therefore reads the current page and loading flag when it runs.
                    val loadMoreAction = LoadVideoRepliesAction(comment, videoRepliesLoading, videoRepliesPage, coroutineScope, videoRepliesMap, videoRepliesHasMore)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !isLoading,
                                onClick = loadMoreAction
                            )
                            .padding(horizontal = 44.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = BrandRed, strokeWidth = 2.dp)
                        } else {
                            Text(
                                text = "加载更多回复",
                                color = Color(0xFF3B82F6),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // Compact "展开回复" button below root comment (or previewReplies)
            // Displays if replyCount > previewReplies.size or replyCount == 0 but we have previewReplies
            val replyCount = comment.replyCount
            // `replyCount` comes from the comment itself and can disagree with the preview list,
            // so both are checked.
            val previewSize = comment.previewReplies.size

            // Shown only before any replies are loaded. With replyCount 5 and 2 previews, it shows
            // "展开5条回复". With replyCount 0 and 1 preview, it shows "展开全部回复". With replyCount 2 and
            // 2 previews, nothing is shown.
            if (replies == null && (replyCount > previewSize || (replyCount == 0 && previewSize > 0))) {
                // Uses the same per-comment loading flag as the load-more button, so the spinner
                // shows here during the first fetch.
                val isLoading = videoRepliesLoading[comment.id] == true
                val expandAction = LoadRepliesCallback(comment, videoRepliesLoading, videoRepliesPage, coroutineScope, videoRepliesMap, videoRepliesHasMore)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            enabled = !isLoading,
                            onClick = expandAction
                        )
                        .padding(start = 44.dp, top = 4.dp, bottom = 4.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = BrandRed, strokeWidth = 2.dp)
                    } else {
                        // The count is shown only when it is positive. A zero count that reaches
                        // this line means the comment has previews, so the generic label is used
                        // instead.
                        val expandText = if (replyCount > 0) "展开${replyCount}条回复" else "展开全部回复"
                        Text(
                            text = expandText,
                            color = Color(0xFF3B82F6),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
