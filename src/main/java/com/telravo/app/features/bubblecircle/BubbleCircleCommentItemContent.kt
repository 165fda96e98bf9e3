/*
 * Renders one entry of a lazy comment list as a composable function object that the list calls
 * with its item scope and position. The position selects a top-level comment from items, which is
 * drawn first, then its server-sent preview replies, then any replies already fetched for it, and
 * finally at most one button that calls onLoadReplies. The caller owns repliesMap, repliesHasMore
 * and repliesLoading, all keyed by comment id, and passes in new maps so that the next
 * recomposition shows the fetch state. Delete is offered to the reply's author or the post's
 * owner, and report to anyone but the author.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem

/**
 * Per-item composable for a top-level comment list entry: the comment itself, its preview
 * replies, the replies loaded so far and the buttons that load (more) replies.
 */
class BubbleCircleCommentItemContent(
    private val items: List<CircleCommentItem>,
    private val currentUserId: String?,
    private val post: CirclePostItem,
    private val onDeleteComment: ((CircleCommentItem) -> Unit)?,
    private val onReportComment: ((CircleCommentItem) -> Unit)?,
    private val onReplyClick: ((CircleCommentItem) -> Unit)?,
    private val onCommentUserClick: ((CircleCommentItem) -> Unit)?,
    private val onOpenCommentImage: ((CircleCommentItem, Int) -> Unit)?,
    private val repliesMap: Map<String, List<CircleCommentItem>>,
    private val repliesHasMore: Map<String, Boolean>,
    private val repliesLoading: Map<String, Boolean>,
    private val onLoadReplies: (CircleCommentItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from a list built over this same items list, otherwise this lookup
        // throws.
        val comment = items[index]
        val previewFriendReplies = comment.previewReplies

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // Top-level comment
            CommentItem(
                item = comment,
                onDelete = if (comment.userId == currentUserId || post.userId == currentUserId) {
                    // The click handler exists only when a delete callback was supplied, so the
                    // row can leave its delete action out instead of showing a dead one.
                    onDeleteComment?.let { delete -> { delete(comment) } }
                } else {
                    null
                },
                onReport = onReportComment?.let { report ->
                    if (comment.userId != currentUserId) { { report(comment) } } else null
                },
                onReplyClick = onReplyClick?.let { reply -> { reply(comment) } },
                onUserClick = onCommentUserClick?.let { userClick -> { userClick(comment) } },
                onOpenCommentImage = onOpenCommentImage?.let { open -> { index: Int -> open(comment, index) } },
            )

            // Preview replies (from server, collapsed by default)
            previewFriendReplies.forEach { reply ->
                CommentItem(
                    item = reply,
                    onDelete = if (reply.userId == currentUserId || post.userId == currentUserId) {
                        onDeleteComment?.let { delete -> { delete(reply) } }
                    } else {
                        null
                    },
                    onReport = onReportComment?.let { report ->
                        if (reply.userId != currentUserId) { { report(reply) } } else null
                    },
                    onReplyClick = onReplyClick?.let { replyClick -> { replyClick(reply) } },
                    onOpenCommentImage = onOpenCommentImage?.let { open -> { index: Int -> open(reply, index) } },
                )
            }

            // Loaded replies (fetched via loadReplies, shown below top-level item)
            val loadedReplies = repliesMap[comment.id]
            // No entry in repliesMap means this comment's replies were never fetched. This is also
            // what picks which of the two buttons below is shown.
            if (loadedReplies != null) {
                // The fetched list can repeat replies that were already shown as previews, so
                // matching ids are skipped. For example, with previews a and b and fetched replies
                // a, b and c, only c is drawn here, after the previews.
                loadedReplies.forEach { reply ->
                    if (previewFriendReplies.none { it.id == reply.id }) {
                        CommentItem(
                            item = reply,
                            onDelete = if (reply.userId == currentUserId || post.userId == currentUserId) {
                                onDeleteComment?.let { delete -> { delete(reply) } }
                            } else {
                                null
                            },
                            onReport = onReportComment?.let { report ->
                                if (reply.userId != currentUserId) { { report(reply) } } else null
                            },
                            onReplyClick = onReplyClick?.let { replyClick -> { replyClick(reply) } },
                            onOpenCommentImage = onOpenCommentImage?.let { open -> { index: Int -> open(reply, index) } },
                        )
                    }
                }
            }

            // "Load more replies" button — shown once replies were loaded and the server reports more
            if (repliesMap[comment.id] != null) {
                // Once replies are fetched, the button appears only while the server reports more.
                // A missing or false entry hides it, which ends the thread.
                if (repliesHasMore[comment.id] == true) {
                    // A missing loading entry counts as not loading. While a fetch is running the
                    // click is disabled, so repeated taps cannot start overlapping loads for the
                    // same comment.
                    val isLoadingMore = repliesLoading[comment.id] == true
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isLoadingMore) { onLoadReplies(comment) }
                            .padding(horizontal = 44.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner takes the text's place inside the same box, so the row keeps
                        // its position while loading.
                        if (isLoadingMore) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = BrandRed,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = "加载更多回复",
                                color = ReplyBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            } else if ((repliesMap[comment.id] == null) &&
                (comment.replyCount > previewFriendReplies.size || (comment.replyCount == 0 && previewFriendReplies.size > 0))
            ) {
                // "Load N replies" button — for comments where replyCount > previewFriendReplies.size,
                // or when replyCount == 0 but previewFriendReplies exist (server didn't report count
                // but has preview data worth loading more from the backend)
                val isLoadingReplies = repliesLoading[comment.id] == true
                // The first fetch is offered when the count promises more than the previews show.
                // With replyCount 5 and two previews the button appears. With replyCount 2 and two
                // previews there is nothing more to fetch, so it does not. A count of 0 with at
                // least one preview still shows it, because the count cannot be relied on there.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isLoadingReplies) { onLoadReplies(comment) }
                        .padding(start = 44.dp, top = 4.dp, bottom = 4.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // This uses the same repliesLoading flag as the load-more button, so both
                    // disable themselves the same way during a fetch.
                    if (isLoadingReplies) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = BrandRed,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // A positive replyCount is built into the label, for example 5 gives the
                        // five-reply text. A count of 0 that reached this branch only happens when
                        // previews exist, so a label without a number is used instead.
                        Text(
                            text = if (comment.replyCount > 0) "展开${comment.replyCount}条回复" else "展开全部回复",
                            color = ReplyBlue,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}
