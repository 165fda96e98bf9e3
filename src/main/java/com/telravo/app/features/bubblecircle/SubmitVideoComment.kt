/*
 * Posts a comment, or a reply when a reply target is given, and then brings the local video
 * comment state up to date. It clears the input, reply target and focus, and shows a toast. It
 * then reloads the first page of top-level comments and reloads the replies under the thread's top
 * comment. Post comment counts are raised only when the comment is not pending review. The current
 * post id is read from shared state each time it is needed. A failure outside the inner refresh
 * shows a failure toast.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem

/** 提交视频评论，并刷新评论列表、回复列表和帖子评论数。 */
internal suspend fun submitVideoComment(
    text: String,
    replyTarget: CircleCommentItem?,
    focusManager: androidx.compose.ui.focus.FocusManager,
    videoCommentsState: SnapshotStateList<CircleCommentItem>,
    videoRepliesPageState: SnapshotStateMap<String, Int>,
    videoRepliesHasMoreState: SnapshotStateMap<String, Boolean>,
    videoRepliesMapState: SnapshotStateMap<String, List<CircleCommentItem>>,
    videoPostsState: SnapshotStateList<CirclePostItem>,
    videoCommentPostIdState: MutableState<String?>,
    videoCommentTextState: MutableState<String>,
    videoReplyTargetState: MutableState<CircleCommentItem?>,
    scope: kotlinx.coroutines.CoroutineScope,
    toastJobState: MutableState<kotlinx.coroutines.Job?>,
    toastMessageState: MutableState<String?>,
    videoCommentsPageState: MutableState<Int>,
    videoCommentsHasMoreState: MutableState<Boolean>,
    videoRepliesLoadingState: SnapshotStateMap<String, Boolean>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>
) {
    try {
        val postId = getVideoCommentPostId(videoCommentPostIdState)
        // "0" marks a top-level comment with no parent and no replied-to user.
        val effectiveReplyTargetId = replyTarget?.id ?: "0"
        val effectiveReplyTargetUserId = replyTarget?.userId ?: "0"
        val result = CircleApi.createComment(
            postId = postId,
            content = text,
            parentId = effectiveReplyTargetId,
            replyUserId = effectiveReplyTargetUserId
        )
        // Pending decides two things: the toast text, and whether comment counts are raised.
        val pending = CircleApi.isCommentPending(result)

        // 清空评论输入框
        setVideoCommentText(videoCommentTextState, "")

        // 如果回复的是二级评论，parentId 应指向顶级评论
        val parentCommentId = if (replyTarget != null) {
            // Replying to top comment c1 (parentId "0") gives c1. Replying to a reply whose
            // parentId is c1 also gives c1, so replies stay grouped under their top comment.
            if (replyTarget.parentId == "0") replyTarget.id else replyTarget.parentId
        } else null

        // 清除回复目标并隐藏键盘
        setVideoReplyTarget(videoReplyTargetState, null)
        focusManager.clearFocus()

        // 小弹窗提示
        showToast(scope, toastJobState, toastMessageState, if (pending) "评论已提交，审核通过后显示" else "评论成功")

        // 刷新评论列表
        try {
            // The post id is read again after the createComment suspension, so the refresh follows
            // whatever post the state holds at this point.
            val refreshId = getVideoCommentPostId(videoCommentPostIdState)
            // Only page 1 is fetched. It replaces the list, and paging is reset to match.
            val (l1Comments, l1HasMore) = CircleApi.getComments(refreshId, page = 1)
            val enrichedL1 = enrichL1Comments(l1Comments)
            // The list is cleared and refilled only after the fetch succeeds, so a failed fetch
            // never leaves it empty.
            videoCommentsState.clear()
            videoCommentsState.addAll(enrichedL1)
            setVideoCommentsPage(videoCommentsPageState, 1)
            setVideoCommentsHasMore(videoCommentsHasMoreState, l1HasMore)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so cancellation is not swallowed by the catch that follows.
            throw e
        } catch (e: Exception) {
            // The comment was already created; the list keeps its current contents.
        }

        // 如果回复了评论，刷新该评论的回复列表
        if (parentCommentId != null && parentCommentId != "0") {
            // The page and has-more entries for this parent are dropped and its cached replies
            // emptied before reloading. This step is skipped for top-level comments, where
            // parentCommentId is null.
            videoRepliesPageState.remove(parentCommentId)
            videoRepliesHasMoreState.remove(parentCommentId)
            videoRepliesMapState[parentCommentId] = emptyList()
            loadVideoReplies(videoRepliesLoadingState, videoRepliesPageState, scope, videoRepliesMapState, videoRepliesHasMoreState, parentCommentId)
        }

        // 更新帖子评论数（仅已发布时）
        if (!pending) {
            // Only the first matching video post is updated, for example a count of 4 becomes 5.
            val postListIndex = videoPostsState.indexOfFirst { it.id == getVideoCommentPostId(videoCommentPostIdState) }
            if (postListIndex >= 0) {
                videoPostsState[postListIndex] = videoPostsState[postListIndex].copy(
                    commentCount = videoPostsState[postListIndex].commentCount + 1
                )
            }
            // The feed lists get the same increment through updateFeedPost.
            updateFeedPost(feedPosts, getVideoCommentPostId(videoCommentPostIdState)) { it.copy(commentCount = it.commentCount + 1) }
        }

    } catch (e: Exception) {
        // A failure of the comment list refresh, after the comment was created, is handled above.
        showToast(scope, toastJobState, toastMessageState, "评论失败: ${e.message ?: "未知错误"}")
    }
}
