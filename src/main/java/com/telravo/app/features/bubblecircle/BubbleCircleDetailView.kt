/*
 * Renders a full-screen detail page for one circle post: a top bar, a scrolling list with the post
 * card, a comments header, top-level comments with their replies, and a bottom comment composer
 * drawn over the list. The screen keeps almost no state of its own. The post, comments, reply
 * pages, composer text, images and reply target all arrive as parameters, and every user action
 * leaves through a callback, so the caller owns loading, paging and sending. Two local values link
 * the layers: the measured composer height, which pads the end of the list so nothing hides under
 * the overlay, and a focus requester that the reply-target effect uses to focus the text field.
 * CommentRow draws each top-level comment with either its preview replies or the fetched reply
 * page, and decides which delete, report and reply actions each entry gets.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.MessageText

/**
 * ReplyBlue is internal so other files in this module can share it (BrandRed stands in
 * BubbleCircleScreen.kt). Line is used only for the dividers in this file.
 */
private val Line = Color(0xFFF1F1F1)
/**
 * In this file it colours the reply banner text, the load-more comments label and the reply expand
 * labels in CommentRow.
 */
internal val ReplyBlue = Color(0xFF3B82F6)

/**
 * Stateless detail screen whose output depends only on its parameters plus the composer height and
 * focus requester. repliesMap, repliesLoading and repliesHasMore are looked up by top-level
 * comment id. Nullable callbacks are passed through to child composables, except
 * onPickCommentImage, whose null hides the image button.
 */
@Composable
fun BubbleCircleDetailView(
    post: CirclePostItem,
    comments: List<CircleCommentItem>,
    commentsLoading: Boolean,
    commentText: String,
    commentImages: List<String> = emptyList(),
    onCommentTextChange: (String) -> Unit,
    onPickCommentImage: (() -> Unit)? = null,
    onLike: () -> Unit,
    onSendComment: () -> Unit,
    onFollow: () -> Unit,
    onDeletePost: (() -> Unit)?,
    onDeleteComment: ((String) -> Unit)?,
    onBack: () -> Unit,
    showMoreMenu: Boolean = false,
    onToggleMoreMenu: () -> Unit = {},
    onDismissMoreMenu: () -> Unit = {},
    isFavorited: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onBoost: (() -> Unit)? = null,
    onBid: (() -> Unit)? = null,
    onOfflinePost: (() -> Unit)? = null,
    onOnlinePost: (() -> Unit)? = null,
    onOpenImage: ((Int) -> Unit)? = null,
    onOpenVideo: (() -> Unit)? = null,
    onReportComment: ((CircleCommentItem) -> Unit)? = null,
    replyTarget: CircleCommentItem? = null,
    onReplyClick: ((CircleCommentItem) -> Unit)? = null,
    onCommentUserClick: ((CircleCommentItem) -> Unit)? = null,
    onOpenCommentImage: ((CircleCommentItem, Int) -> Unit)? = null, // comment, imageIndex
    onCancelReply: (() -> Unit)? = null,
    currentUserId: String = "",
    repliesMap: Map<String, List<CircleCommentItem>> = emptyMap(),
    repliesLoading: Map<String, Boolean> = emptyMap(),
    repliesHasMore: Map<String, Boolean> = emptyMap(),
    onLoadReplies: (String) -> Unit = {},
    onDeleteReply: ((String) -> Unit)? = null,
    commentsHasMore: Boolean = false,
    commentsLoadingMore: Boolean = false,
    onLoadMoreComments: () -> Unit = {},
    modifier: Modifier = Modifier,
    onUserClick: (() -> Unit)? = null,
    onGroupClick: (() -> Unit)? = null,
    onDealClick: (() -> Unit)? = null
) {
    // Used only to turn the composer's measured pixel height into dp for inputBarHeight.
    val density = LocalDensity.current
    // The status bar inset is added to the top bar's own padding so its content sits below the
    // status bar. The outer Box pads only for the keyboard and navigation bar.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Handed to clearFocusOnTap on the list.
    val localFocusManager = LocalFocusManager.current
    // Remembered so the same requester survives recomposition and stays attached to the
    // BasicTextField that the reply effect focuses.
    val commentFocusRequester = remember { FocusRequester() }
    // Set from onSizeChanged on the bottom composer and added to the list's last spacer. If the
    // composer measures 68dp, that spacer becomes 84dp, so the final comment can scroll clear of
    // the overlay. It starts at 0dp until the first measure.
    var inputBarHeight by remember { mutableStateOf(0.dp) }

    // 回复评论时自动聚焦输入框
    LaunchedEffect(replyTarget?.let { it.id }) {
        // The effect is keyed on the target's id, so it reruns only when a different comment is
        // chosen. When replyTarget is cleared, the key becomes null, the effect reruns and this
        // check skips the focus request.
        if (replyTarget != null) {
            // The focus moves to the composer's BasicTextField, which carries this requester.
            commentFocusRequester.requestFocus()
        }
    }

    // Two layers are stacked here: the full-height column holding the top bar and list, and the
    // composer aligned to the bottom on top of it. imePadding and navigationBarsPadding shrink the
    // whole Box, so the composer sits above the keyboard and navigation bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
    ) {
        // ── 主内容列：List + 底部输入框 ──
        Column(modifier = Modifier.fillMaxSize()) {
            // ── 顶部栏 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.9f))
                    .padding(horizontal = 20.dp)
                    .padding(top = statusBarTop + 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 返回按钮
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3F4F6))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    // A 32dp circle that calls onBack on tap.
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft2,
                        contentDescription = "返回",
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF111111)
                    )
                }

                // The two weighted spacers split the leftover width equally. That centres the
                // title between the back button and the follow pill, not on the screen, when their
                // widths differ.
                Spacer(modifier = Modifier.weight(1f))

                Text(
                    text = "动态详情",
                    color = Color(0xFF111111),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(modifier = Modifier.weight(1f))

                // 关注按钮
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (post.isFollowed) Color(0xFFF3F4F6) else BrandRed)
                        .clickable(onClick = onFollow)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Label and colours both switch on post.isFollowed. The tap always calls
                    // onFollow in either state, so the caller decides whether to follow or
                    // unfollow.
                    Text(
                        text = if (post.isFollowed) "已关注" else "关注",
                        color = if (post.isFollowed) Color(0xFF6B7280) else Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── 可滚动内容（列表内滚动）──
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp)
                    .clearFocusOnTap(localFocusManager)
            ) {

            // ── 帖子卡片（复用 PostCard 组件）──
            item {
                // The post card is the first list item, so it scrolls away with the comments
                // instead of staying pinned under the top bar.
                Spacer(modifier = Modifier.height(12.dp))
                // isVideo is computed from displayType(post) and passed to PostCard together with
                // the fixed detail flag.
                val isVideo = displayType(post) == PostType.VIDEO
                val isDetail = true
                // onComment is a remembered no-op, since the composer is already on screen;
                // remember keeps the same lambda instance across recompositions. Delete is offered
                // only when the post's userId equals currentUserId. The other post actions and
                // menu state pass through unchanged.
                PostCard(
                    post = post,
                    onLike = onLike,
                    onComment = remember { {} },
                    onFavorite = onFavorite,
                    onShare = onShare,
                    isFavorited = isFavorited,
                    onOpenVideo = onOpenVideo,
                    onOpenImage = onOpenImage,
                    isDetail = isDetail,
                    isVideo = isVideo,
                    disableNavigation = true,
                    showMoreMenu = showMoreMenu,
                    onToggleMoreMenu = onToggleMoreMenu,
                    onDismissMoreMenu = onDismissMoreMenu,
                    onReport = onReport,
                    onBoost = onBoost,
                    onBid = onBid,
                    onDelete = if (post.userId == currentUserId) onDeletePost else null,
                    onOfflinePost = onOfflinePost,
                    onOnlinePost = onOnlinePost,
                    onUserClick = onUserClick,
                    onGroupClick = onGroupClick,
                    onDealClick = onDealClick
                )
            }

            // ── 评论列表标题 ──
            item {
                // The header card is a separate item, so its rounded white block holds only the
                // title, the count and the empty message, not the comment rows.
                Spacer(modifier = Modifier.height(16.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            4.dp,
                            RoundedCornerShape(24.dp),
                            ambientColor = Color.Black.copy(alpha = 0.04f),
                            spotColor = Color.Black.copy(alpha = 0.06f)
                        )
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .padding(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "评论",
                            color = Color(0xFF111111),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The count comes from post.commentCount, not comments.size, so it can
                        // differ from what is loaded: for example 37 while only a first page of 10
                        // is in the list.
                        Text(
                            text = post.commentCount.toString(),
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The empty message appears only when nothing is loaded and no load is
                    // running, so a first fetch shows the spinner item instead of the message.
                    if (comments.isEmpty() && !commentsLoading) {
                        Text(
                            text = "暂无评论，快来抢沙发~",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // ── 顶级评论列表 ──
            if (comments.isNotEmpty()) {
                // Only entries whose parentId is the string "0" become rows. Other entries in
                // comments are not shown as rows here; replies come from repliesMap or each
                // comment's previewReplies. The filter reruns every time the list content is
                // rebuilt.
                val topLevelComments = comments.filter { it.parentId == "0" }
                // Rows are keyed by id so each keeps its place and state as the list changes.
                // LazyColumn needs every key to be unique, so two top-level comments with the same
                // id would fail. Missing map entries fall back to no replies, not loading and no
                // more pages.
                items(
                    topLevelComments,
                    key = { it.id }
                ) { comment ->
                    CommentRow(
                        comment = comment,
                        post = post,
                        currentUserId = currentUserId,
                        replies = repliesMap[comment.id] ?: emptyList(),
                        repliesLoading = repliesLoading[comment.id] ?: false,
                        repliesHasMore = repliesHasMore[comment.id] ?: false,
                        onLoadReplies = onLoadReplies,
                        onReplyClick = onReplyClick,
                        onCommentUserClick = onCommentUserClick,
                        onOpenCommentImage = onOpenCommentImage,
                        onReportComment = onReportComment,
                        onDeleteComment = onDeleteComment
                    )
                }
            }

            // 评论加载状态
            if (commentsLoading) {
                // The spinner is placed after any comment rows. During a first load with an empty
                // list, it is the only thing under the header.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = BrandRed,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            // ── 加载更多 ──
            if (commentsHasMore && !commentsLoading) {
                // The load-more item is hidden during the initial load. It appears only when the
                // caller reports more pages.
                item {
                    // While a page is in flight, the clickable is disabled and a spinner replaces
                    // the label, so repeated taps cannot start a second request.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !commentsLoadingMore) {
                                // This repeats the enabled guard inside the handler, so
                                // onLoadMoreComments runs only while commentsLoadingMore is false.
                                if (!commentsLoadingMore) onLoadMoreComments()
                            }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The same Box shows either the small spinner or the label, so the item
                        // keeps its height when it switches.
                        if (commentsLoadingMore) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = BrandRed,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "加载更多评论",
                                color = ReplyBlue,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // 底部留白
            item { Spacer(modifier = Modifier.height(16.dp + inputBarHeight)) }
        }
    }

        // ── 底部输入区域 ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { inputBarHeight = with(density) { it.height.toDp() } }
        ) {
            // When comments are closed and the viewer is not the post's author, this notice
            // replaces the whole composer. No text field, reply banner or image strip is composed
            // in that case. The author still gets the normal composer.
            if (post.commentDisabled && post.userId != currentUserId) {
                // ── 评论已关闭 ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Line)
                )
                // A centred icon-and-text row on white, below a 1dp divider that matches the
                // normal composer's top edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.MessageText,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF9CA3AF),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "作者已关闭评论",
                        color = Color(0xFF9CA3AF),
                        fontSize = 13.sp,
                    )
                }
            }
                else {

            // 回复提示栏
            if (replyTarget != null) {
                // The banner shows only while a reply target is set. Cancel just calls
                // onCancelReply; the banner goes away only after the caller clears replyTarget.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF3F4F6))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank nickname falls back to a generic user label, so the banner never
                    // ends in a bare "@".
                    Text(
                        text = "回复 @${replyTarget.user.nickname.ifBlank { "用户" }}",
                        modifier = Modifier.weight(1f),
                        color = ReplyBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // If onCancelReply is null, the cancel text still takes taps but does nothing.
                    Text(
                        "取消",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onCancelReply?.invoke() }
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp
                    )
                }
            }

            // 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Line)
            )

            // 评论图片预览
            if (commentImages.isNotEmpty()) {
                // Thumbnails of the attached images, each a 56dp rounded square cropped to fill.
                // The row appears only when at least one image is attached.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each entry in commentImages is handed to AsyncImage as its model, in list
                    // order.
                    commentImages.forEach { img ->
                        AsyncImage(
                            model = img,
                            contentDescription = "评论图片",
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }

            // 输入栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 添加图片按钮
                if (onPickCommentImage != null) {
                    // The + tile appears only if onPickCommentImage is supplied. Without it, the
                    // text field starts at the row's left padding.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFF3F4F6))
                            .clickable(onClick = onPickCommentImage),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "+",
                            color = Color(0xFF9CA3AF),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Light
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                }

                // 输入框
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFF3F4F6))
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // A controlled field: it shows commentText and reports edits through
                    // onCommentTextChange, so typed text appears only once the caller passes the
                    // new value back. singleLine keeps it to one line inside the 44dp pill. The
                    // focusRequester links it to the reply-target effect.
                    BasicTextField(
                        value = commentText,
                        onValueChange = onCommentTextChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(commentFocusRequester)
                            .registerImeTapRegion(),
                        textStyle = TextStyle(color = Color(0xFF111111), fontSize = 14.sp),
                        singleLine = true,
                        decorationBox = { innerTextField ->
                            if (commentText.isEmpty()) {
                                // The placeholder is drawn only while commentText is empty,
                                // composed before innerTextField in the decoration box so the
                                // cursor shows over it.
                                Text(
                                    text = "写评论...",
                                    color = Color(0xFF9CA3AF),
                                    fontSize = 14.sp
                                )
                            }
                            innerTextField()
                        }
                    )
                }

                // Fixed gap between the weighted field and the send pill. The field takes all the
                // remaining width.
                Spacer(modifier = Modifier.width(8.dp))

                // 发送按钮
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(BrandRed)
                        .clickable(onClick = onSendComment)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Send calls onSendComment without checking commentText or commentImages here.
                    // Reading the text, images and replyTarget is left to the caller.
                    Text(
                        text = "发送",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
                }
        }
    }
}

/**
 * 一条一级评论 + 其回复：未拉取回复时显示预览回复与「展开N条回复」，
 * 拉取后显示已加载回复与「加载更多回复」。删除给作者与帖主，举报给他人。
 */
@Composable
private fun CommentRow(
    comment: CircleCommentItem,
    post: CirclePostItem,
    currentUserId: String,
    replies: List<CircleCommentItem>,
    repliesLoading: Boolean,
    repliesHasMore: Boolean,
    onLoadReplies: (String) -> Unit,
    onReplyClick: ((CircleCommentItem) -> Unit)?,
    onCommentUserClick: ((CircleCommentItem) -> Unit)?,
    onOpenCommentImage: ((CircleCommentItem, Int) -> Unit)?,
    onReportComment: ((CircleCommentItem) -> Unit)?,
    onDeleteComment: ((String) -> Unit)?,
) {
    // Builds one entry with the actions allowed for it. Delete is offered to the entry's author
    // and to the post's owner. Report is offered to anyone except the author. Each callback is
    // bound to this entry with let, and a null parent callback yields null. isReplyingToSubReply
    // is true only for replies whose parent is another reply: under top comment "10", a reply with
    // parentId "10" gives false, and one with parentId "15" gives true.
    @Composable
    fun Item(c: CircleCommentItem) = CommentItem(
        item = c,
        onDelete = if (c.userId == currentUserId || post.userId == currentUserId) onDeleteComment?.let { { it(c.id) } } else null,
        onReport = if (c.userId != currentUserId) onReportComment?.let { { it(c) } } else null,
        onReplyClick = onReplyClick?.let { { it(c) } },
        onUserClick = onCommentUserClick?.let { { it(c) } },
        onOpenCommentImage = onOpenCommentImage?.let { { index -> it(c, index) } },
        isReplyingToSubReply = c.parentId != "0" && c.parentId != comment.id,
    )
    // The top comment and its replies are stacked in one column, so they move together as a single
    // lazy list item.
    Column(Modifier.fillMaxWidth()) {
        Item(comment)
        // Until a reply page has been fetched, the comment's previewReplies stand in. Once replies
        // is non-empty, it replaces the previews entirely, so they are never shown twice.
        val shown = if (replies.isEmpty()) comment.previewReplies else replies
        shown.forEach { Item(it) }
        // Picks the link under the replies, or none. A load in progress hides it. Before any
        // fetch, the link shows only when the previews don't cover every reply. After a fetch, it
        // shows only while the caller reports more pages.
        val moreText = when {
            repliesLoading -> null
            // The label shows the full replyCount, not the unseen remainder: with 5 replies and 2
            // previews, it reads as expanding 5 replies.
            replies.isEmpty() && comment.replyCount > comment.previewReplies.size -> "展开${comment.replyCount}条回复"
            // An empty fetched page keeps replies empty, so the pre-fetch rule above applies
            // again.
            replies.isNotEmpty() && repliesHasMore -> "加载更多回复"
            else -> null
        }
        if (repliesLoading) {
            // The 44dp start padding lines the spinner up with the link text. It replaces the link
            // while repliesLoading is true.
            CircularProgressIndicator(modifier = Modifier.padding(start = 44.dp, top = 4.dp).size(14.dp), color = BrandRed, strokeWidth = 2.dp)
        } else if (moreText != null) {
            // Both labels call onLoadReplies with the top comment's id. The caller tells a first
            // fetch from a next page, since this row passes no page information.
            Text(
                moreText,
                color = ReplyBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { onLoadReplies(comment.id) }.padding(start = 44.dp, top = 4.dp, bottom = 4.dp),
            )
        }
    }
}
