/*
 * Posts a comment or reply on the detail post, then brings the detail screen's shared Compose
 * state up to date. Each image is prepared and uploaded in turn, and the URLs that succeed go with
 * the text to createComment. The input, reply target and focus are then cleared, and a toast says
 * whether the comment is pending or posted. Next the first comment page is fetched again and any
 * replied-to thread is reloaded. For comments that are not pending, the comment count is raised in
 * the detail post and the feed lists. An exception not caught inside ends in an error toast.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun submitComment(
    imgUris: List<String>, text: String, replyTarget: CircleCommentItem?,
    focusManager: FocusManager,
    detailComments: SnapshotStateList<CircleCommentItem>,
    detailRepliesPage: SnapshotStateMap<String, Int>, detailRepliesHasMore: SnapshotStateMap<String, Boolean>,
    detailRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    detailPostId: MutableState<String>, commentText: MutableState<String>,
    commentImages: MutableState<List<String>>, detailReplyTarget: MutableState<CircleCommentItem?>,
    scope: CoroutineScope, toastJob: MutableState<Job?>, toastMessage: MutableState<String?>,
    detailCommentsPage: MutableState<Int>, detailCommentsHasMore: MutableState<Boolean>,
    detailRepliesLoading: SnapshotStateMap<String, Boolean>,
    detailPost: MutableState<CirclePostItem?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>
) {
    try {
        val uploadedUrls = mutableListOf<String>()
        imgUris.forEachIndexed { index, uri ->
            try {
                val prepared = MediaPreparer.prepareImage(uri, true)
                if (prepared != null) {
                    // Takes the extension from the last path segment with the query dropped:
                    // ".../a/photo.png?v=1" gives "png". A segment with no dot, or one ending in a
                    // dot, falls back to "jpg".
                    val ext = uri.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "jpg").ifBlank { "jpg" }
                    val uploadResult = OssUploader.uploadImage(prepared.bytes, "comment_$index.$ext")
                    if (uploadResult is OssUploadResult.Success) uploadedUrls.add(uploadResult.url)
                }
            } catch (e: Exception) {
                // An image that fails to prepare or upload is skipped
            }
        }
        // With no reply target, both ids sent are "0". For a reply, the target's id and its userId
        // are passed.
        val cmtId = replyTarget?.id ?: "0"
        val cmtParentId = replyTarget?.userId ?: "0"
        val created = CircleApi.createComment(detailPostId.value, text, cmtId, cmtParentId, uploadedUrls)
        // The pending flag picks the toast text and decides whether the comment count is raised.
        val pending = CircleApi.isCommentPending(created)
        commentText.value = ""
        commentImages.value = emptyList()
        // Finds the thread root: a target with parentId "0" is top-level and uses its own id,
        // otherwise its parentId is used. Without a reply target this is null.
        replyTarget?.let {
            if (it.parentId == "0") it.id else it.parentId
        }.let { replyParentId ->
            detailReplyTarget.value = null
            focusManager.clearFocus()
            showToast(scope, toastJob, toastMessage, if (pending) "评论已提交，审核通过后显示" else "评论成功")
            // Reloads from page 1, so comments loaded earlier on later pages are dropped.
            try {
                val cmlResult = CircleApi.getComments(detailPostId.value, 1)
                val (cmlcomments, cmlHasMore) = cmlResult
                detailComments.clear()
                detailComments.addAll(enrichL1Comments(cmlcomments))
                detailCommentsPage.value = 1; detailCommentsHasMore.value = cmlHasMore
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // The comment was already created; the list keeps its current contents.
            }
            if (replyParentId != null && replyParentId != "0") {
                // Clears the thread's page, has-more flag and reply list before reloading it.
                detailRepliesPage.remove(replyParentId); detailRepliesHasMore.remove(replyParentId)
                detailRepliesMap[replyParentId] = emptyList()
                loadDetailReplies(detailRepliesLoading, detailRepliesPage, scope, detailRepliesMap, detailRepliesHasMore, replyParentId)
            }
            // A pending comment is not shown yet, so the count stays as it is.
            if (!pending) {
                detailPost.value?.let { p ->
                    val updated = p.copy(commentCount = detailPost.value!!.commentCount + 1)
                    detailPost.value = updated; updateFeedPost(feedPosts, updated.id) { updated }
                }
            }
        }
    } catch (e: Exception) {
        // A missing exception message falls back to a generic text.
        showToast(scope, toastJob, toastMessage, "评论失败: ${e.message ?: "未知错误"}")
    }
}
