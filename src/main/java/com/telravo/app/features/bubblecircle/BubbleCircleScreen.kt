/*
 * Provides the circle section: helpers that page posts and replies into Compose snapshot lists and
 * maps, a short toast helper, a placeholder for when the feature is off, and a Screen that routes
 * to the publish composer, the feed or one post's detail. Feed state is kept per tab index, with
 * posts in a list of SnapshotStateLists indexed by tab and the loading, page, has-more and loaded
 * flags in maps keyed by the same tab number. loadPosts checks the tab's loading flag before it
 * launches a request, and refreshLoadedFeeds runs it again at page 1 for every tab marked loaded.
 * PostDetail keeps its own remembered state and fetches the post and its first comment page once
 * per id. It then hands callbacks down to BubbleCircleDetailView. Both showToast overloads share
 * one Job slot, so a new message cancels the pending clear of the previous one.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.profile.widgets.rememberCircleFavoriteState
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleAuditStatus
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** 发布上限时长(毫秒)。 */
private const val PUBLISH_CEILING_MS = 12 * 60 * 1000L

/** NSFW 检测上限时长(毫秒)。 */
private const val NSFW_DETECT_CEILING_MS = 90 * 1000L

/** 品牌红 — 圈子主题色。 */
val BrandRed = Color(0xFFE92817)

/**
 * 圈子 tab 对应的 feed filter。
 * 没有对应 filter 的 tab 返回 null。
 */
fun circleFeedFilter(tab: Int): String? = when (tab) {
    // Tab 1 and any other unlisted index map to null, which makes loadPosts return at once without
    // sending a request or marking the tab loaded.
    0 -> "recommend"
    2 -> "follow"
    3 -> "friends"
    else -> null
}

/**
 * 前端兜底过滤:只留 `audit_status == 1` 的帖子。
 */
@JvmName("discoverVisiblePostsOf")
internal fun List<CirclePostItem>.discoverVisiblePosts(): List<CirclePostItem> =
    filter { it.auditStatus == CircleAuditStatus.PASS }

/**
 * This plain-function form lets callers pass the list as an argument. The extension needs its own
 * JvmName because both would otherwise compile to the same static JVM signature.
 */
internal fun discoverVisiblePosts(posts: List<CirclePostItem>): List<CirclePostItem> = posts.discoverVisiblePosts()

/** 圈子页调试日志。 */
internal fun log(tag: String, msg: String) {
    // Output goes to standard output through println, and only while the debug flag is on;
    // otherwise nothing is printed.
    if (AppConfig.App.debug) println("🟢 [BubbleCircle] $tag: $msg")
}

/** 小弹窗停留时长(毫秒)。 */
private const val TOAST_MS = 2_000L

/** 圈子页内小弹窗：新消息顶掉旧消息，停留 [TOAST_MS] 后消失。 */
@JvmName("showToastOrNull")
internal fun showToast(scope: CoroutineScope, toastJob: MutableState<Job?>, toastMessage: MutableState<String?>, text: String) {
    // Cancelling the previous job first stops its delayed clear from hiding the new text early.
    // For example, if A is shown at 0 s and B at 1.5 s, without the cancel A's job would clear B
    // at 2 s instead of B staying until 3.5 s.
    toastJob.value?.cancel()
    toastMessage.value = text
    toastJob.value = scope.launch {
        delay(TOAST_MS)
        toastMessage.value = null
    }
}

/**
 * This is the same behaviour for a non-null String state, which is reset to an empty string rather
 * than null. The nullable overload carries a JvmName because both erase to the same JVM signature.
 */
internal fun showToast(scope: CoroutineScope, toastJob: MutableState<Job?>, toastMessage: MutableState<String>, text: String) {
    toastJob.value?.cancel()
    toastMessage.value = text
    toastJob.value = scope.launch {
        delay(TOAST_MS)
        toastMessage.value = ""
    }
}

/** 同一帖子可能同时出现在多个 tab 的列表里：按 id 全部替换。 */
internal fun updateFeedPost(
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    postId: String,
    transform: (CirclePostItem) -> CirclePostItem,
) {
    // Every list and every index is scanned without stopping at the first hit, so all copies of
    // the post, even duplicates in one list, are transformed. Index assignment into the snapshot
    // list is what triggers recomposition.
    feedPosts.forEach { list ->
        for (i in list.indices) if (list[i].id == postId) list[i] = transform(list[i])
    }
}

/**
 * The extension form only delegates. Its JvmName keeps it apart from the top-level function, which
 * has the same erased parameters.
 */
@JvmName("updateFeedPostIn")
internal fun List<SnapshotStateList<CirclePostItem>>.updateFeedPost(
    postId: String,
    transform: (CirclePostItem) -> CirclePostItem,
) = updateFeedPost(this, postId, transform)

/**
 * Lists are searched in their order, so a post that appears in several tabs is returned from the
 * lowest-indexed list that holds it.
 */
internal fun findFeedPost(feedPosts: List<SnapshotStateList<CirclePostItem>>, postId: String?): CirclePostItem? =
    feedPosts.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == postId } }

/**
 * These one-line accessors only read or write the given MutableState. The getter returns an empty
 * string when no post id is set.
 */
internal fun getVideoCommentPostId(videoCommentPostId: MutableState<String?>): String = videoCommentPostId.value ?: ""
internal fun setVideoCommentText(videoCommentText: MutableState<String>, text: String) { videoCommentText.value = text }
internal fun setVideoCommentsPage(videoCommentsPage: MutableState<Int>, page: Int) { videoCommentsPage.value = page }
internal fun setVideoCommentsHasMore(videoCommentsHasMore: MutableState<Boolean>, hasMore: Boolean) { videoCommentsHasMore.value = hasMore }
internal fun getDetailPost(detailPost: MutableState<CirclePostItem?>): CirclePostItem? = detailPost.value
internal fun setDetailPost(detailPost: MutableState<CirclePostItem?>, post: CirclePostItem?) { detailPost.value = post }
internal fun setIsBoosting(isBoosting: MutableState<Boolean>, boosting: Boolean) { isBoosting.value = boosting }
internal fun setPublishVideoSnapshotUri(publishVideoSnapshotUri: MutableState<String?>, uri: String?) { publishVideoSnapshotUri.value = uri }

/** 服务端未带预览回复的一级评论：补拉前两条回复作预览。 */
internal suspend fun enrichL1Comments(comments: List<CircleCommentItem>): List<CircleCommentItem> =
    comments.map { c ->
        if (c.replyCount > 0 && c.previewReplies.isEmpty()) {
            // A request is made only for a comment that has replies but no preview, one call per
            // such comment, run one after another inside map. A failed call gives an empty preview
            // instead of failing the whole list. For example, replyCounts 0, 4 and 2 where only
            // the third already has previews yields a single request, for the second comment.
            c.copy(previewReplies = runCatching { CircleApi.getReplies(c.id, page = 1, pageSize = 2).first }.getOrDefault(emptyList()))
        } else c
    }

/** 翻下一页回复（首次为第 1 页），拼到该评论已加载的回复后面。 */
internal fun loadVideoReplies(
    loadingMap: SnapshotStateMap<String, Boolean>,
    pageMap: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    videoRepliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    videoRepliesHasMore: SnapshotStateMap<String, Boolean>,
    commentId: String,
) {
    // This is a per-comment in-flight guard. The flag is set synchronously before launch, so a
    // second tap in the same frame returns here instead of starting a duplicate request.
    if (loadingMap[commentId] == true) return
    loadingMap[commentId] = true
    // A comment never loaded has no page entry, so the first call asks for page 1. pageMap
    // advances only on success, so a failed attempt retries the same page next time.
    val page = (pageMap[commentId] ?: 0) + 1
    scope.launch {
        try {
            val (replies, hasMore) = CircleApi.getReplies(commentId, page = page)
            // Page 1 discards what was loaded before; later pages keep it and drop replies whose
            // id is already present. For example, existing [a, b] plus page 2 returning [b, c]
            // gives [a, b, c].
            val existing = if (page == 1) emptyList() else videoRepliesMap[commentId].orEmpty()
            val ids = existing.map { it.id }.toHashSet()
            videoRepliesMap[commentId] = existing + replies.filter { it.id !in ids }
            videoRepliesHasMore[commentId] = hasMore
            pageMap[commentId] = page
        } catch (e: Exception) {
            log("replies", "error: ${e.message}")
        } finally {
            // The flag is cleared in finally so that a failure still lets the comment be loaded
            // again later.
            loadingMap[commentId] = false
        }
    }
}

/**
 * The detail view reuses the same paging and dedup logic as the video comments, with its own maps
 * passed in.
 */
internal fun loadDetailReplies(
    loadingMap: SnapshotStateMap<String, Boolean>,
    pageMap: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    repliesMap: SnapshotStateMap<String, List<CircleCommentItem>>,
    repliesHasMore: SnapshotStateMap<String, Boolean>,
    commentId: String,
) = loadVideoReplies(loadingMap, pageMap, scope, repliesMap, repliesHasMore, commentId)

/** 拉取某 tab 的一页帖子；第 1 页替换列表，之后的页去重追加。 */
internal fun loadPosts(
    feedLoading: SnapshotStateMap<Int, Boolean>,
    isGuest: Boolean,
    scope: CoroutineScope,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    feedHasMore: SnapshotStateMap<Int, Boolean>,
    feedPage: SnapshotStateMap<Int, Int>,
    feedLoaded: SnapshotStateMap<Int, Boolean>,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>,
    tab: Int,
    page: Int,
) {
    val filter = circleFeedFilter(tab) ?: return
    // The guard is per tab, so different tabs can load at the same time, but a second request for
    // the same tab is dropped.
    if (feedLoading[tab] == true) return
    // 游客只能看推荐
    if (isGuest && tab != TAB_RECOMMEND) {
        // A guest on any tab other than TAB_RECOMMEND is marked loaded with no request made, so
        // refreshLoadedFeeds will call in again and return here again.
        feedLoaded[tab] = true
        return
    }
    feedLoading[tab] = true
    scope.launch {
        try {
            val (posts, hasMore) = CircleApi.getPostList(page = page, filter = filter)
            // feedPosts is indexed by tab number, so it must hold a list at every index that
            // circleFeedFilter maps, which is at least four lists.
            val list = feedPosts[tab]
            // The list is cleared only after the fetch has succeeded, so a failed page-1 refresh
            // leaves the old posts in place.
            if (page == 1) list.clear()
            val ids = list.map { it.id }.toHashSet()
            // The audit filter runs before dedup, while hasMore comes from the server and the log
            // shows the raw size. For example, if 10 posts come back, 2 are not PASS and 1 is
            // already listed, then 7 are added and the log shows size=10.
            list.addAll(posts.discoverVisiblePosts().filter { it.id !in ids })
            feedHasMore[tab] = hasMore
            feedPage[tab] = page
            feedLoaded[tab] = true
            log("loadPosts", "tab=$tab, page=$page, size=${posts.size}, hasMore=$hasMore")
        } catch (e: Exception) {
            log("loadPosts", "error: ${e.message}")
            // The toast uses the same scope, so its clear timer is tied to the caller's lifetime.
            showToast(scope, toastJob, toastMessage, "加载失败")
        } finally {
            // Clearing the flag in finally lets the tab load again after a failure.
            feedLoading[tab] = false
        }
    }
}

/** 已加载过的 tab 全部从第 1 页重拉（发布 / 置顶后）。 */
internal fun refreshLoadedFeeds(
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    feedLoaded: SnapshotStateMap<Int, Boolean>,
    feedLoading: SnapshotStateMap<Int, Boolean>,
    isGuest: Boolean,
    scope: CoroutineScope,
    feedHasMore: SnapshotStateMap<Int, Boolean>,
    feedPage: SnapshotStateMap<Int, Int>,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>,
) {
    // filterValues builds a copy before iterating, so the flags loadPosts writes do not disturb
    // the loop. A tab that is already loading hits the guard, and its refresh is skipped.
    feedLoaded.filterValues { it }.keys.forEach { tab ->
        loadPosts(feedLoading, isGuest, scope, feedPosts, feedHasMore, feedPage, feedLoaded, toastJob, toastMessage, tab, 1)
    }
}

/** 圈子功能占位页 — 圈子功能关闭时显示。 */
@Composable
fun CircleDisabledPlaceholder(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // 返回键浮在左上角
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFF1F5F9))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF1E293B),
            )
        }
        // 居中文案
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "圈子功能已关闭",
                color = Color(0xFF9CA3AF),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * 圈子独立页：带帖子 id 时打开该帖详情（评论、回复、点赞、关注），否则显示发现流。
 *
 * [isPublishMode] / [openComposer] 从「我的」等入口进入发布，发布成功后回到调用方。
 */
class BubbleCircleScreen(
    private val postId: String = "",
    private val openComposer: Boolean = false,
    private val enterCommentsImmediately: Boolean = false,
    private val isPublishMode: Boolean = false,
    private val launchCamera: Boolean = false,
    private val initialPostId: String = "",
) : Screen {

    /** 发布成功后是否直接返回调用方（而不是留在圈子流）。 */
    val returnToCallerOnPublish: Boolean get() = isPublishMode || openComposer

    /**
     * The routing is decided on every composition from the constructor flags alone.
     */
    @Composable
    override fun Content() {
        // postId wins; initialPostId is used only when postId is blank.
        val id = postId.ifBlank { initialPostId }
        when {
            // Publish mode takes precedence over any post id, and launchCamera is only passed on
            // to the composer.
            isPublishMode || openComposer -> PublishComposer(this, openPicker = launchCamera)
            id.isBlank() -> CircleFeed()
            else -> PostDetail(id)
        }
    }

    /**
     * This version searches a single flat list, unlike the top-level helper that walks per-tab
     * lists.
     */
    companion object {
        fun findFeedPost(feedPosts: List<CirclePostItem>, postId: String?): CirclePostItem? =
            feedPosts.firstOrNull { it.id == postId }
    }
}

@Composable
private fun PostDetail(id: String) {
    // All detail state below is remembered only for this composition, so it is lost once the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val currentUserId = AccountManager.currentServerUserId
    val detailPost = remember { mutableStateOf<CirclePostItem?>(null) }
    // The id is also held in its own state because the submit and delete helpers take it as a
    // MutableState.
    val detailPostId = remember { mutableStateOf(id) }
    val comments = remember { mutableStateListOf<CircleCommentItem>() }
    val repliesMap = remember { mutableStateMapOf<String, List<CircleCommentItem>>() }
    val repliesLoading = remember { mutableStateMapOf<String, Boolean>() }
    val repliesHasMore = remember { mutableStateMapOf<String, Boolean>() }
    val repliesPage = remember { mutableStateMapOf<String, Int>() }
    val commentsPage = remember { mutableStateOf(1) }
    val commentsHasMore = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val commentImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val replyTarget = remember { mutableStateOf<CircleCommentItem?>(null) }
    val toastJob = remember { mutableStateOf<Job?>(null) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // An empty list of feeds is passed wherever the shared helpers expect tab lists, so their feed
    // updates have nothing to patch here.
    val noFeeds = remember { emptyList<SnapshotStateList<CirclePostItem>>() }
    // A favorite change adjusts only the local copy's count by the delta. With no post loaded yet,
    // the value stays null.
    val favorites = rememberCircleFavoriteState { _, delta -> detailPost.value = detailPost.value?.let { it.copy(favoriteCount = it.favoriteCount + delta) } }
    val pickImage = remember { mutableStateOf(false) }

    // The fetch is keyed on id. Favorites are refreshed only for a logged-in user. If the detail
    // call throws, comments are never fetched and the post stays null, which leads to the
    // not-found view once loading turns false.
    LaunchedEffect(id) {
        if (AccountManager.isLoggedIn()) favorites.refresh()
        try {
            detailPost.value = CircleApi.getPostDetail(id)
            val (list, hasMore) = CircleApi.getComments(id, page = 1)
            comments.clear()
            comments.addAll(enrichL1Comments(list))
            commentsHasMore.value = hasMore
        } catch (e: Exception) {
            log("detail", "error: ${e.message}")
        } finally {
            loading = false
        }
    }

    // A null post shows the spinner while loading and the not-found text with a back link
    // afterwards.
    val post = detailPost.value
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        if (post == null) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center).size(28.dp), color = BrandRed)
            } else {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("帖子不存在或已删除", color = Color(0xFF9CA3AF), fontSize = 15.sp)
                    Text("返回", color = BrandRed, fontSize = 14.sp, modifier = Modifier.clickable { AppNavigator.pop() }.padding(12.dp))
                }
            }
        } else {
            // commentsLoading reuses the same flag as the initial load, so it turns false once
            // both requests have finished or failed.
            BubbleCircleDetailView(
                post = post,
                comments = comments,
                commentsLoading = loading,
                commentText = commentText.value,
                commentImages = commentImages.value,
                onCommentTextChange = { commentText.value = it },
                onPickCommentImage = { pickImage.value = true },
                isFavorited = favorites.isFavorited(post.id),
                onFavorite = { if (GuestGate.requireLogin()) favorites.toggle(post) },
                onReportComment = { c -> c.userId.toLongOrNull()?.let { AppNavigator.push(InformScreen(ReportTarget.User(it))) } },
                onLike = { scope.launch { toggleLike(detailPost, noFeeds, post, scope, toastJob, toastMessage) } },
                onSendComment = {
                    val text = commentText.value.trim()
                    if (text.isNotEmpty() || commentImages.value.isNotEmpty()) scope.launch {
                        // A comment is sent when the trimmed text is non-empty or at least one
                        // image is attached, so image-only comments are allowed.
                        submitComment(
                            commentImages.value, text, replyTarget.value, focusManager, comments,
                            repliesPage, repliesHasMore, repliesMap, detailPostId, commentText, commentImages,
                            replyTarget, scope, toastJob, toastMessage, commentsPage, commentsHasMore,
                            repliesLoading, detailPost, noFeeds,
                        )
                    }
                },
                onFollow = { scope.launch { followUserAction(post, detailPost, noFeeds, scope, toastJob, toastMessage) } },
                onDeletePost = null,
                onDeleteComment = { commentId ->
                    scope.launch {
                        deleteCommentAction(
                            commentId, comments, repliesMap, scope, toastJob, toastMessage, detailPostId,
                            commentsPage, commentsHasMore, detailPost, noFeeds,
                        )
                    }
                },
                onBack = { AppNavigator.pop() },
                onShare = { AppNavigator.push(CirclePostForwardScreen(post)) },
                onReport = { post.userId.toLongOrNull()?.let { AppNavigator.push(InformScreen(ReportTarget.User(it))) } },
                replyTarget = replyTarget.value,
                onReplyClick = { replyTarget.value = it },
                onCommentUserClick = { AppNavigator.push(FriendProfileScreen(it.userId)) },
                onCancelReply = { replyTarget.value = null },
                currentUserId = currentUserId,
                repliesMap = repliesMap,
                repliesLoading = repliesLoading,
                repliesHasMore = repliesHasMore,
                onLoadReplies = { loadDetailReplies(repliesLoading, repliesPage, scope, repliesMap, repliesHasMore, it) },
                commentsHasMore = commentsHasMore.value,
            )
        }
        // The toast is drawn after the content inside the Box, so it sits on top of it in the
        // centre.
        toastMessage.value?.let { msg ->
            Text(
                msg,
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(Color(0xCC000000))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
    // The picker sits outside the Box and its camera callbacks do nothing. Videos are filtered out
    // and the picked ids are appended. For example, one existing image plus two photos and a video
    // gives three images.
    if (pickImage.value) {
        IosStyleImagePickerSheet(
            visible = true,
            onDismiss = { pickImage.value = false },
            onCameraClick = {},
            onVideoCameraClick = {},
            onConfirm = { picked ->
                pickImage.value = false
                commentImages.value = (commentImages.value + picked.filter { it.mediaType != MediaType.VIDEO }.map { it.id })
            },
            confirmText = "完成",
        )
    }
}
