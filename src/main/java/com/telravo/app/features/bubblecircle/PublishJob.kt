package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.CircleVisibility
import com.telravo.app.api.model.FriendListItem
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.media.formatFileSize
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives the screen's own state holders rather than copies, so every assignment below, such as
 * resetting fields or switching currentView, changes what the screen shows. contentText and
 * finalNsfwLevel are plain values fixed when the job is built.
 */
internal class PublishJob(
    private val publishImageUris: SnapshotStateList<String>,
    private val contentText: String,
    private val publishVideoUri: MutableState<String>,
    private val publishVideoSnapshotUri: MutableState<String>,
    private val selectedGroupId: MutableState<String>,
    private val selectedGoodsId: MutableState<String>,
    private val selectedDealId: MutableState<String>,
    private val publishVisibility: MutableState<CircleVisibility>,
    private val permittedFriendItems: MutableState<List<FriendListItem>>,
    private val publishText: MutableState<String>,
    private val publishMedia: MutableState<PostType>,
    private val selectedGroupName: MutableState<String>,
    private val selectedDealTitle: MutableState<String>,
    private val selectedDealCover: MutableState<String>,
    private val selectedDealPriceCents: MutableState<Long>,
    private val selectedGoodsTitle: MutableState<String>,
    private val selectedGoodsCover: MutableState<String>,
    private val selectedGoodsPriceCents: MutableState<Long>,
    private val nsfwDetecting: MutableState<Boolean>,
    private val nsfwHasHigh: MutableState<Boolean>,
    private val finalNsfwLevel: String,
    private val nsfwLevels: SnapshotStateMap<String, String>,
    private val publishCommentDisabled: MutableState<Boolean>,
    private val screen: BubbleCircleScreen,
    private val navigator: Navigator,
    private val currentView: MutableState<BubbleCircleView>,
    private val feedPosts: List<SnapshotStateList<CirclePostItem>>,
    private val feedLoaded: SnapshotStateMap<Int, Boolean>,
    private val feedLoading: SnapshotStateMap<Int, Boolean>,
    private val isGuest: Boolean,
    private val feedHasMore: SnapshotStateMap<Int, Boolean>,
    private val feedPage: SnapshotStateMap<Int, Int>,
    private val isPublishing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val toastJob: MutableState<Job?>,
    private val toastMessage: MutableState<String?>,
) {
    // Runs the steps strictly in order: images, video, post creation, then state reset and
    // navigation. Each failure that stops the publish returns early, and the finally block still
    // clears isPublishing.
    suspend fun publish() {
        try {
            val uploadedImageUrls = mutableListOf<String>()
            // Images are prepared and uploaded one after another. The index is used in the toasts,
            // the log and the uploaded file name.
            publishImageUris.forEachIndexed { index, uri ->
                showToast(scope, toastJob, toastMessage, "正在处理图片 ${index + 1}/${publishImageUris.size}...")
                val prepared = MediaPreparer.prepareImage(uri, wantOriginal = false)
                if (prepared == null) {
                    log("upload", "图片${index + 1}读取失败: uri=$uri")
                    showToast(scope, toastJob, toastMessage, "图片${index + 1}读取失败")
                    // Skips only this image; the loop goes on with the next one, so a single
                    // unreadable image does not stop the publish.
                    return@forEachIndexed
                }
                log(
                    "publish",
                    "图片${index + 1}: ${formatFileSize(prepared.originalSize)} → ${formatFileSize(prepared.finalSize)}, ${if (prepared.autoCompressed) "超上限已自动压缩" else "原图"}",
                )
                if (prepared.autoCompressed) {
                    showToast(
                        scope,
                        toastJob,
                        toastMessage,
                        "图片${index + 1}较大，已自动压缩",
                    )
                }
                showToast(scope, toastJob, toastMessage, "正在上传图片 ${index + 1}/${publishImageUris.size}...")
                // Takes the extension from the URI, e.g. "a/pic.jpeg?x=1" gives "jpeg". With no
                // dot in the last path segment the default "jpg" is used, and a blank result also
                // falls back to "jpg".
                val internalName = uri.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "jpg").ifBlank { "jpg" }
                // The object name is built from the loop index and the derived extension, e.g.
                // index 0 with "jpeg" gives "circle_0.jpeg".
                val uploadResult = OssUploader.uploadImage(prepared.bytes, "circle_$index.$internalName")
                when (uploadResult) {
                    is OssUploadResult.Success -> {
                        uploadedImageUrls.add(uploadResult.url)
                        log("upload", "图片${index + 1}上传成功: ${uploadResult.url}")
                    }

                    else -> {
                        // A failed upload is logged and shown, but the image is simply left out of
                        // uploadedImageUrls.
                        log("upload", "图片${index + 1}上传失败: $uploadResult")
                        showToast(scope, toastJob, toastMessage, "图片${index + 1}上传失败")
                    }
                }
            }

            // Aborts only when images were selected and none of them uploaded. A partial result is
            // still published: with 3 images where 1 fails, the post goes out with 2 URLs.
            if (publishImageUris.isNotEmpty() && uploadedImageUrls.isEmpty()) {
                showToast(scope, toastJob, toastMessage, "图片上传失败，请重试")
                return
            }

            var uploadedVideoUrl = ""
            if (!publishVideoUri.value.isNullOrBlank()) {
                showToast(scope, toastJob, toastMessage, "正在处理视频...")
                val localVideoUri = if (videoUriNeedsExport(publishVideoUri.value)) {
                    log("publish", "视频 URI 需先导出再压缩: ${publishVideoUri.value}")
                    // withTimeoutOrNull gives null once 45 seconds pass, and a null result leads
                    // to the log, toast and early return in the run block.
                    val exported = withTimeoutOrNull(45_000) { exportPublishVideo(publishVideoUri) }
                        ?: run {
                            log("publish", "PHAsset 视频导出失败/超时")
                            showToast(scope, toastJob, toastMessage, "视频处理失败，请重试")
                            return
                        }
                    publishVideoUri.value = exported.videoPath
                    exported.videoPath
                } else {
                    publishVideoUri.value
                }
                val prepared = MediaPreparer.prepareVideo(localVideoUri, wantOriginal = false, onProgress = { p ->
                    if (p.percent.toInt() % 20 == 0 && p.percent < 100f) {
                        showToast(scope, toastJob, toastMessage, "视频处理中 ${p.percent.toInt()}%...")
                    }
                })
                if (prepared == null) {
                    log("upload", "视频处理失败: $localVideoUri")
                    showToast(scope, toastJob, toastMessage, "视频处理失败，请重试")
                    return
                }
                log(
                    "publish",
                    "视频处理: ${formatFileSize(prepared.originalSize)} → ${formatFileSize(prepared.finalSize)}, ${if (prepared.autoCompressed) "超上限已自动压缩" else "原片"}",
                )
                if (prepared.autoCompressed) {
                    showToast(scope, toastJob, toastMessage, "视频较大，已自动压缩")
                }
                showToast(scope, toastJob, toastMessage, "正在上传视频...")
                // Takes the text after the last dot and then cuts off any query. For example,
                // "/a/clip.mov?t=1" gives "mov", and a path with no dot falls back to "mp4".
                val videoExt = publishVideoUri.value.substringAfterLast('.', "mp4").substringBefore('?').ifBlank { "mp4" }
                val uploadResult =
                    OssUploader.uploadFileWithToken(prepared.path, "circle_video.$videoExt", "video")
                // uploadedVideoUrl is set only on success. The check after this block uses its
                // blankness to stop the publish when the video upload failed.
                if (uploadResult is OssUploadResult.Success) {
                    uploadedVideoUrl = uploadResult.url
                    log("upload", "视频上传成功: ${uploadResult.url}")

                    // 无图纯视频：上传视频首帧封面，放入 images；
                    // 优先用已有快照，缺失时现场抽首帧。
                    if (publishImageUris.isEmpty()) {
                        var coverUrl = publishVideoSnapshotUri.value
                        if (coverUrl.isNullOrBlank()) {
                            // An exception while grabbing the frame counts as no cover, so the
                            // post can still go out without one.
                            coverUrl = try {
                                com.telravo.app.core.media.VideoSnapshotGenerator
                                    .generate(localVideoUri)
                            } catch (e: Exception) {
                                log("upload", "视频封面抽帧异常: ${e.message}")
                                ""
                            }
                        }
                        // When there is neither a snapshot nor a generated frame, the cover is
                        // skipped and the video-only post has an empty images list.
                        if (!coverUrl.isNullOrBlank()) {
                            val coverBytes =
                                com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
                                    .loadBytes(coverUrl)
                            if (coverBytes != null && coverBytes.isNotEmpty()) {
                                val coverResult =
                                    OssUploader.uploadImage(coverBytes, "circle_video_cover.jpg")
                                // A failed cover upload is only logged. It does not abort the
                                // publish, unlike a failed video upload.
                                if (coverResult is OssUploadResult.Success) {
                                    uploadedImageUrls.add(coverResult.url)
                                    log("upload", "视频封面(首帧)上传成功: ${coverResult.url}")
                                } else {
                                    log("upload", "视频封面上传失败: $coverResult")
                                }
                            }
                        }
                    }
                } else {
                    log("upload", "视频上传失败: $uploadResult")
                    showToast(scope, toastJob, toastMessage, "视频上传失败")
                }
            }

            // Reached with the video still set only when the upload branch above failed, because
            // export and prepare failures already returned.
            if (!publishVideoUri.value.isNullOrBlank() && uploadedVideoUrl.isBlank()) {
                showToast(scope, toastJob, toastMessage, "视频上传失败，请重试")
                return
            }

            showToast(scope, toastJob, toastMessage, "正在发布...")
            val commentDisabled = publishCommentDisabled.value
            val videos = if (uploadedVideoUrl.isNotBlank()) listOf(uploadedVideoUrl) else emptyList()
            // Group takes priority over goods, and goods over deal. For example, group "", goods
            // "g1" and deal "d2" give type "goods".
            val linkType = when {
                !selectedGroupId.value.isNullOrBlank() -> "group"
                !selectedGoodsId.value.isNullOrBlank() -> "goods"
                !selectedDealId.value.isNullOrBlank() -> "deal"
                else -> ""
            }
            // Uses the same priority as linkType, so the id always matches the chosen type. With
            // the example above it gives "g1", and with nothing selected both values are "".
            val linkId = selectedGroupId.value.ifBlank { selectedGoodsId.value.ifBlank { selectedDealId.value } }
            // 群分享固定公开；其余按用户选的可见性
            val effectiveVisibility =
                if (!selectedGroupId.value.isNullOrBlank()) CircleVisibility.Public else publishVisibility.value
            // Only the user ids of the permitted friends are sent; the rest of each FriendListItem
            // is dropped.
            val permittedUserIds = permittedFriendItems.value.map { it.userId }
            // Any exception thrown here is handled by the generic catch below, so none of the
            // composer state is reset on a failed post.
            CircleApi.createPost(
                content = contentText,
                images = uploadedImageUrls,
                videos = videos,
                relationType = linkType,
                relationId = linkId,
                nsfwLevel = finalNsfwLevel,
                commentDisabled = commentDisabled,
                visibility = effectiveVisibility.value,
                permittedUserIds = permittedUserIds,
            )
            // When the screen is about to be popped, success is announced through AppToast rather
            // than the screen's own toast state.
            if (screen.returnToCallerOnPublish) {
                AppToast.show("发布成功")
            } else {
                showToast(scope, toastJob, toastMessage, "发布成功")
            }
            // Resets every composer field to its empty default so the next post starts clean. This
            // happens before the event is posted and before any navigation.
            publishText.value = ""
            publishMedia.value = PostType.TEXT
            publishImageUris.clear()
            publishVideoUri.value = ""
            publishVideoSnapshotUri.value = ""
            selectedGroupId.value = ""
            selectedGroupName.value = ""
            selectedDealId.value = ""
            selectedDealTitle.value = ""
            selectedDealCover.value = ""
            selectedDealPriceCents.value = 0L
            selectedGoodsId.value = ""
            selectedGoodsTitle.value = ""
            selectedGoodsCover.value = ""
            selectedGoodsPriceCents.value = 0L
            publishVisibility.value = CircleVisibility.Public
            publishCommentDisabled.value = false
            permittedFriendItems.value = emptyList()
            nsfwLevels.clear()
            nsfwDetecting.value = false
            nsfwHasHigh.value = false
            com.telravo.app.core.event.AppEventBus.post(
                com.telravo.app.core.event.AppEvent.CirclePostPublished,
            )
            if (screen.returnToCallerOnPublish) {
                navigator.pop()
                return
            }
            // Returns the screen to the feed and reloads the feeds that were already loaded, so
            // the new post can show up there.
            currentView.value = BubbleCircleView.FEED
            refreshLoadedFeeds(feedPosts, feedLoaded, feedLoading, isGuest, scope, feedHasMore, feedPage, toastJob, toastMessage)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a publish
            // failure. The finally block still runs.
            throw e
        } catch (e: Exception) {
            log("publish", "error: ${e.message}")
            // Uses the exception message when it is non-blank, otherwise the generic "未知错误" text.
            val message = e.message?.takeIf { it.isNotBlank() } ?: "未知错误"
            // When the screen returns to its caller, the failure is handed over through an
            // AppEvent and the screen is popped instead of showing a local toast.
            if (screen.returnToCallerOnPublish) {
                com.telravo.app.core.event.AppEventBus.post(
                    com.telravo.app.core.event.AppEvent.CirclePostPublishFailed(message),
                )
                navigator.pop()
                return
            }
            showToast(scope, toastJob, toastMessage, "发布失败: $message")
        } finally {
            // Runs on every exit path, including the early returns and cancellation, so the
            // publishing flag is never left set.
            isPublishing.value = false
        }
    }
}

/** 相册返回的 content:// 视频需先导出成本地文件，才能压缩上传。 */
private fun videoUriNeedsExport(uri: String?): Boolean = uri?.startsWith("content://") == true
