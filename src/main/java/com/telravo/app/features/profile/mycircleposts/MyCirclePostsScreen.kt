/*
 * Shows the signed-in user's own circle posts as a paged list where each post can be favorited,
 * edited, deleted, or taken offline and brought back online. MyCirclePostsScreen.Content reads the
 * posts and loading flags from MyCirclePostsScreenModel and keeps favorite state and dialog
 * targets as local Compose state. While a post is being edited, MyCirclePostEditView replaces the
 * whole list. MyCirclePostCard only renders one post and reports taps through callbacks, so every
 * change goes through the screen model or FavoriteApi in Content. The edit form checks the text
 * and visibility itself and returns the result through onSave, which Content passes to
 * model.updatePost.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.FavoriteApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.FavoriteCreateRequest
import com.telravo.app.api.model.circleFavoriteVideoDesc
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Gallery

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import com.telravo.app.api.model.CircleVisibility
import com.telravo.app.api.model.FriendListItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.bubblecircle.CircleVisibilityFriendPickerSheet
import com.telravo.app.features.bubblecircle.hintZh
import com.telravo.app.features.bubblecircle.labelZh
import io.github.rabehx.iconsax.outline.AddSquare
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.CloseCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage

/**
 * 当前用户发布的圈子动态列表。
 *
 * [embedded] 为 true 时不显示顶部栏，只渲染列表本体。
 */
class MyCirclePostsScreen(
    private val embedded: Boolean = false
) : Screen {
    @Composable
    override fun Content() {
        // The model is kept per screen by Voyager's rememberScreenModel, and the StateFlows
        // collected below drive the list, the spinners and the paging checks.
        val model = rememberScreenModel { MyCirclePostsScreenModel() }
        val posts by model.posts.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()

        // Holds the id of the one post whose menu is open, and null means no menu is open. Because
        // there is a single slot, opening one card's menu closes any other.
        var expandedMenuPostId by remember { mutableStateOf<String?>(null) }
        // These three post slots decide what is shown over the list. A non-null editingPost
        // replaces the whole screen with the edit form, while deletingPost and offliningPost each
        // open a confirmation dialog for that post.
        var editingPost by remember { mutableStateOf<CirclePostItem?>(null) }
        var deletingPost by remember { mutableStateOf<CirclePostItem?>(null) }
        var offliningPost by remember { mutableStateOf<CirclePostItem?>(null) }

        // 收藏状态：已收藏的动态 id、动态 id 对应的收藏记录 id、正在处理收藏请求的动态
        val circleFavoriteIds = remember { mutableStateListOf<String>() }
        // Maps a post id to the id of its favorite record, which is needed to delete the favorite.
        // A post can be in circleFavoriteIds without an entry here until the next refresh fills it
        // in.
        val circleFavoriteItemIds = remember { mutableStateMapOf<String, Long>() }
        // Per-post busy flag that stays true while a favorite request for that post runs. It
        // disables that card's favorite button and blocks a second toggle for the same post, while
        // other posts stay independent.
        val circleFavoriteInFlight = remember { mutableStateMapOf<String, Boolean>() }

        // 在 scope 中拉取 type=circle 的收藏列表，重建收藏状态；失败时保持原状态
        fun refreshCircleFavorites() {
            // The launch returns at once, so callers, including the toggle handler below, don't
            // wait for the refresh. Both collections are cleared only after getList returns, so a
            // thrown error leaves the previous favorite state as it was.
            scope.launch {
                try {
                    val list = FavoriteApi.getList(type = "circle", showError = false)
                    circleFavoriteIds.clear()
                    circleFavoriteItemIds.clear()
                    for (it in list) {
                        // Favorites are matched to posts by their trimmed url, because the create
                        // request below stores the post id in url. Blank urls are skipped so they
                        // can't match any post.
                        val url = it.url.trim()
                        if (url.isNotEmpty()) {
                            circleFavoriteIds.add(url)
                            circleFavoriteItemIds[url] = it.id
                        }
                    }
                } catch (_: Exception) {
                    // ignore
                }
            }
        }

        LaunchedEffect(Unit) {
            refreshCircleFavorites()
        }

        // Separate Unit-keyed effects run the first-page load and collectCirclePostEvents in their
        // own coroutines, so one suspending never holds up the other. Each effect runs once for as
        // long as this screen stays composed.
        LaunchedEffect(Unit) { model.loadFirstPage() }
        LaunchedEffect(Unit) { collectCirclePostEvents(model) }

        // Opens the circle viewer at the tapped post by passing its id as initialPostId.
        val openPost: (CirclePostItem) -> Unit = { post ->
            navigator.push(BubbleCircleScreen(initialPostId = post.id))
        }

        // Keyed on listState, so the watcher is set up once for this list state rather than on
        // every recomposition.
        LaunchedEffect(listState) {
            snapshotFlow {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // Reports "near the end" once the last visible index reaches totalItemsCount - 2.
                // totalItemsCount includes the load_more footer, so with 20 posts there are 21
                // items and loading starts once index 19, the last post, is on screen. With the
                // list not composed there are no visible items and the flag stays false.
                last != null && last.index >= listState.layoutInfo.totalItemsCount - 2
            }.distinctUntilChanged().collect { needsMore ->
                if (needsMore && !isLoading && !isLoadingMore && hasMore && posts.isNotEmpty()) {
                    // Because of distinctUntilChanged, the collector only sees changes of the
                    // flag, so a load fires on the false-to-true edge. If a guard blocks the load
                    // at that moment, another attempt waits until the flag drops and rises again.
                    // The posts.isNotEmpty check keeps paging from starting before the first page
                    // has arrived.
                    model.loadMore()
                }
            }
        }

        // Saving clears editingPost before calling model.updatePost, so the form closes at once
        // and the list comes back while the update runs in the model. Cancelling only clears the
        // slot.
        editingPost?.let { post ->
            MyCirclePostEditView(
                post = post,
                onCancel = { editingPost = null },
                onSave = { content, allowComment, visibility, permittedUserIds ->
                    editingPost = null
                    model.updatePost(post.id, content, allowComment, visibility, permittedUserIds)
                }
            )
            // This early return skips the list and both dialogs while editing. The effects
            // declared above keep running because they were already composed before this point.
            return
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 仅独立页展示顶部栏；内嵌时不显示
            if (!embedded) {
                // Publishing goes through AccessGate.checkPostPublish, and the publish-mode
                // BubbleCircleScreen is pushed only inside its callback. The empty-state button
                // below uses the same path.
                MyCirclePostsTopBar(
                    onPlusClick = {
                        AccessGate.checkPostPublish {
                            navigator.push(BubbleCircleScreen(enterCommentsImmediately = true, isPublishMode = true))
                        }
                    }
                )
            }

            when {
                // The order of these branches matters. The spinner shows only while loading with
                // nothing on screen, so a reload over existing posts keeps the list visible. The
                // empty state appears only when loading has finished with no posts.
                isLoading && posts.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFFE92817),
                            strokeWidth = 2.5.dp
                        )
                    }
                }

                posts.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 100.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.Gallery,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color(0xFFD1D5DB)
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(text = "还没有发布动态", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "在荟音圈发布的内容会出现在这里",
                            color = Color(0xFFD1D5DB),
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(20.dp))
                        // A remembered interaction source paired with indication = null makes the
                        // button respond to taps without a ripple.
                        val pubInteraction = remember { MutableInteractionSource() }
                        Text(
                            text = "去发布",
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFE92817))
                                .clickable(
                                    interactionSource = pubInteraction,
                                    indication = null
                                ) {
                                    AccessGate.checkPostPublish {
                                        navigator.push(BubbleCircleScreen(enterCommentsImmediately = true, isPublishMode = true))
                                    }
                                }
                                .padding(horizontal = 32.dp, vertical = 10.dp),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                else -> {
                    // listState is the same object the paging watcher above reads, so scrolling
                    // this list is what triggers loadMore.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .padding(top = 12.dp, bottom = 20.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys are prefixed with "post_", so no post id can produce the footer's
                        // "load_more" key. Keying by id keeps each item tied to its post when
                        // pages are appended or posts are removed.
                        items(posts, key = { "post_${it.id}" }) { post ->
                            MyCirclePostCard(
                                post = post,
                                isFavorite = circleFavoriteIds.contains(post.id),
                                isFavoriteProcessing = circleFavoriteInFlight[post.id] == true,
                                isMenuExpanded = expandedMenuPostId == post.id,
                                onMenuExpandedChange = { expanded ->
                                    expandedMenuPostId = if (expanded) post.id else null
                                },
                                onToggleFavorite = {
                                    if (circleFavoriteInFlight[post.id] == true) return@MyCirclePostCard
                                    circleFavoriteInFlight[post.id] = true
                                    scope.launch {
                                        // The busy flag is set before launch and cleared in
                                        // finally. It therefore resets after success, failure, a
                                        // thrown error or any of the early returns.
                                        try {
                                            val fid = circleFavoriteItemIds[post.id]
                                            if (circleFavoriteIds.contains(post.id)) {
                                                // A post can be marked as a favorite with no record
                                                // id, for example right after a create, before the
                                                // refresh has filled the map. A tap then only starts
                                                // a refresh and returns, leaving the favorite in
                                                // place with no toast and no FavoriteChanged event.
                                                if (fid == null) {
                                                    refreshCircleFavorites()
                                                    return@launch
                                                }
                                                val resp = FavoriteApi.delete(fid, showError = false)
                                                // On a failed delete, the server message is shown,
                                                // or a fixed fallback when it is blank. Local
                                                // favorite state and the post's count stay
                                                // unchanged.
                                                if (!resp.isSuccess) {
                                                    AppToast.show(
                                                        resp.msg.ifBlank { "取消收藏失败" }
                                                    )
                                                    return@launch
                                                }
                                                // Local state changes only after the server confirms
                                                // the delete. The card's favorite count is adjusted
                                                // through bumpFavoriteCount instead of reloading the
                                                // post.
                                                circleFavoriteIds.remove(post.id)
                                                circleFavoriteItemIds.remove(post.id)
                                                model.bumpFavoriteCount(post.id, delta = -1)
                                                AppToast.show("已取消收藏")
                                            } else {
                                                // Chooses the cover images for the favorite: all
                                                // post images, or else the poster as a one-item
                                                // list, or else none. For example, a video-only post
                                                // with a poster gives listOf(posterUrl).
                                                val coverUrls: List<String> = when {
                                                    post.images.isNotEmpty() -> post.images
                                                    post.posterUrl.isNotBlank() -> listOf(post.posterUrl)
                                                    else -> emptyList()
                                                }
                                                // Prefers videoUrl and falls back to the first entry
                                                // of videos. The description is built from that pick
                                                // only when a video exists and is empty otherwise.
                                                val videoPick =
                                                    post.videoUrl.ifBlank {
                                                        post.videos.firstOrNull().orEmpty()
                                                    }
                                                val description = if (videoPick.isNotBlank()) {
                                                    circleFavoriteVideoDesc(videoPick)
                                                } else {
                                                    ""
                                                }
                                                // The favorite's title is the author's nickname, or
                                                // a fixed placeholder when the nickname is blank.
                                                val title = post.user.nickname.ifBlank { "动态" }
                                                // url carries the post id, which is the field
                                                // refreshCircleFavorites reads back to match
                                                // favorites to posts.
                                                val req = FavoriteCreateRequest(
                                                    type = "circle",
                                                    content = post.content,
                                                    images = coverUrls,
                                                    url = post.id,
                                                    title = title,
                                                    description = description
                                                )
                                                val resp = FavoriteApi.create(req, showError = false)
                                                if (!resp.isSuccess) {
                                                    AppToast.show(
                                                        resp.msg.ifBlank { "收藏失败" }
                                                    )
                                                    return@launch
                                                }
                                                // The post is marked as a favorite right away, but
                                                // no record id is taken from the create response.
                                                // The refresh launched next fetches it, and until
                                                // that refresh finishes, the delete branch above
                                                // can't remove this favorite.
                                                circleFavoriteIds.add(post.id)
                                                refreshCircleFavorites()
                                                model.bumpFavoriteCount(post.id, delta = 1)
                                                AppToast.show("已收藏")
                                            }
                                            // Reached only after a create or delete has succeeded,
                                            // because every early return above skips this
                                            // broadcast.
                                            AppEventBus.post(AppEvent.FavoriteChanged)
                                        } catch (e: Exception) {
                                            // A thrown error shows its own message when that
                                            // message is non-blank, or a generic failure text
                                            // otherwise.
                                            AppToast.show(
                                                e.message?.takeIf { it.isNotBlank() } ?: "操作失败"
                                            )
                                        } finally {
                                            circleFavoriteInFlight[post.id] = false
                                        }
                                    }
                                },
                                onEdit = { editingPost = post },
                                onDelete = { deletingPost = post },
                                onOffline = { if (post.offlineStatus == 1) model.onlinePost(post.id) else offliningPost = post },
                                onOpen = { openPost(post) }
                            )
                        }

                        // The footer is always the last list item, even when it draws nothing, and
                        // the paging threshold counts it. It shows a spinner while a page is
                        // loading, or an end-of-list note once hasMore is false and posts exist.
                        item(key = "load_more") {
                            if (isLoadingMore) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 20.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        color = Color(0xFF9CA3AF),
                                        strokeWidth = 2.dp
                                    )
                                }
                            } else if (!hasMore && posts.isNotEmpty()) {
                                Text(
                                    text = "没有更多内容",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 20.dp),
                                    color = Color(0xFF9CA3AF),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }

        // The target is copied to a local before the slot is cleared, because a delegated var
        // can't be smart-cast. Clearing the slot first closes the dialog before model.deletePost
        // runs.
        if (deletingPost != null) {
            IosConfirmDialog(
                title = "删除动态",
                message = "确定要删除这条动态吗？删除后将无法恢复。",
                confirmColor = Color(0xFFE53935),
                onDismiss = { deletingPost = null },
                onConfirm = {
                    val post = deletingPost
                    deletingPost = null
                    if (post != null) {
                        model.deletePost(post.id)
                    }
                }
            )
        }

        // Only posts whose offlineStatus isn't 1 get here, because for offline posts the card's
        // toggle calls model.onlinePost directly with no dialog. Confirming clears the slot and
        // then calls model.offlinePost.
        if (offliningPost != null) {
            IosConfirmDialog(
                title = "下架动态",
                message = "下架后该动态只有你自己可见，随时可以重新上架。正在生效的竞价置顶会立即失效，已扣金额不退还。",
                confirmText = "下架",
                cancelText = "取消",
                confirmColor = Color(0xFFE53935),
                onDismiss = { offliningPost = null },
                onConfirm = {
                    val post = offliningPost
                    offliningPost = null
                    if (post != null) {
                        model.offlinePost(post.id)
                    }
                }
            )
        }
    }
}

/** 顶栏：返回、标题与发布按钮，底部带分隔线。 */
@Composable
internal fun MyCirclePostsTopBar(onPlusClick: () -> Unit) {
    // This bar is shown only when embedded is false. Back goes through AppNavigator.pop rather
    // than the LocalNavigator that Content uses for pushes.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .height(48.dp)
    ) {
        IconButton(
            onClick = { AppNavigator.pop() },
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp).size(40.dp)
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                tint = Color(0xFF0E0E0E),
                modifier = Modifier.size(18.dp)
            )
        }
        Text(
            text = "我的动态",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF111827),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        IconButton(
            onClick = onPlusClick,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp).size(40.dp)
        ) {
            Icon(
                imageVector = Iconsax.Outline.AddSquare,
                contentDescription = "发布动态",
                tint = Color(0xFF0E0E0E),
                modifier = Modifier.size(18.dp)
            )
        }
    }
    // The hairline divider is drawn outside the Box, so it sits below the bar's 48dp height
    // instead of inside it.
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFF3F4F6)))
}

/**
 * 【我的动态】编辑态内嵌视图
 *
 * 仅允许修改文字、可见范围与禁止评论，图片/视频保持不变。
 * - 文字：初始值 = 原动态 content
 * - 可见范围：CircleVisibility（群聊关联动态固定为公开）
 * - 保存：校验通过后经 onSave 回传编辑结果
 */
@Composable
internal fun MyCirclePostEditView(
    post: CirclePostItem,
    onCancel: () -> Unit,
    onSave: (newContent: String, newCommentDisabled: Boolean, newVisibility: String, newPermittedUserIds: List<String>) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // hasMedia decides whether an empty text can still be saved, and whether the read-only media
    // note is shown.
    val hasMedia = post.images.isNotEmpty() || post.videos.isNotEmpty()
    // For posts whose relationType is "group", the visibility pills are hidden and the saved
    // visibility is forced to Public through effectiveEditVisibility.
    val isGroupDynamic = post.relationType == "group"

    // The original whitelist is remembered per post id. A custom-visibility save falls back to it
    // when the user hasn't picked friends again.
    val originalPermitted: List<String> = remember(post.id) { post.permittedUserIds }
    // These fields are seeded from the post when the form first composes. Later edits live only
    // here until saving.
    var editContent by remember { mutableStateOf(post.content) }
    var editVisibility by remember { mutableStateOf(CircleVisibility.from(post.visibility)) }
    var editCommentDisabled by remember { mutableStateOf(post.commentDisabled) }

    var showFriendPicker by remember { mutableStateOf(false) }
    var selectedFriendsFromPicker by remember { mutableStateOf<List<FriendListItem>>(emptyList()) }
    // Becomes true once the picker's onSave runs and is never set back to false in this form. From
    // then on, a custom save uses the picker result even when that result is empty.
    var hasExplicitFriendSelection by remember { mutableStateOf(false) }
    /** 保存进行中锁定：避免连续点击导致重复触发 onSave。 */
    var saving by remember { mutableStateOf(false) }

    // Serves both as the visibility sent on save and as the switch that shows the friend section.
    val effectiveEditVisibility =
        if (isGroupDynamic) CircleVisibility.Public else editVisibility

    // Tapping anywhere on the form's background clears focus, which hides the keyboard. No ripple
    // is shown.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { focusManager.clearFocus() }
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .statusBarsPadding()
                    .height(48.dp)
        ) {
            Text(
                text = "取消",
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = {
                            focusManager.clearFocus()
                            onCancel()
                        })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFF6B7280),
                fontSize = 15.sp
            )
            Text(
                text = "编辑动态",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF111827),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Save runs its checks in order. The text is trimmed, an empty text is rejected only
            // when the post has no images or videos, and then the custom whitelist is resolved and
            // must be non-empty. saving becomes true only after every check passes, so a rejected
            // save can be retried. It is never set back to false here, because a successful onSave
            // makes the caller close the form.
            Text(
                text = if (saving) "保存中…" else "保存",
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !saving, onClick = {
                            // 防重入：保存中直接 return，不触发 onSave / Toast
                            if (saving) return@clickable
                            val content = editContent.trim()
                            if (content.isEmpty() && !hasMedia) {
                                AppToast.show("文字、图片、视频至少填写一项")
                                return@clickable
                            }
                            // 仅 custom 时需要好友白名单，其它可见范围传空列表。
                            // custom 时：未主动改过好友且原白名单非空则沿用原白名单，否则采用表单中选中的好友。
                            val effectivePermitted: List<String> =
                                if (effectiveEditVisibility == CircleVisibility.Custom) {
                                    // Worked cases: with original [a, b] and the picker never
                                    // used, the whitelist stays [a, b]. A picker save with [c]
                                    // gives [c]. A picker save with nobody gives an empty list,
                                    // which the check below rejects. An empty original with
                                    // nothing picked is also empty and also rejected.
                                    val shouldDiffFromOriginal =
                                        hasExplicitFriendSelection ||
                                            selectedFriendsFromPicker.isNotEmpty() ||
                                            originalPermitted.isEmpty()
                                    if (shouldDiffFromOriginal) {
                                        // Blank user ids from the picker are dropped before the
                                        // list is sent.
                                        selectedFriendsFromPicker.map { it.userId }.filter { it.isNotBlank() }
                                    } else {
                                        originalPermitted
                                    }
                                } else {
                                    emptyList()
                                }
                            if (effectiveEditVisibility == CircleVisibility.Custom && effectivePermitted.isEmpty()) {
                                AppToast.show("请选择要指定的好友")
                                return@clickable
                            }
                            saving = true
                            onSave(
                                content,
                                editCommentDisabled,
                                effectiveEditVisibility.value,
                                effectivePermitted
                            )
                        })
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                color = if (saving) Color(0xFF9CA3AF) else Color(0xFFE92817),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFF3F4F6)))

        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(14.dp)
            ) {
                // onValueChange rejects the whole new value when it is longer than 2000
                // characters, so a paste that would overflow is ignored rather than cut to fit.
                // The counter below shows the same length.
                BasicTextField(
                    value = editContent,
                    onValueChange = { v: String ->
                        if (v.length <= 2000) editContent = v
                    },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    textStyle = TextStyle(color = Color(0xFF111827), fontSize = 15.sp, lineHeight = 22.sp),
                    decorationBox = { inner ->
                        if (editContent.isEmpty()) {
                            // The placeholder is drawn before inner(), so it sits under the cursor
                            // and is present only while the text is empty.
                            Text("分享此刻的想法…", color = Color(0xFFB0B8C4), fontSize = 15.sp)
                        }
                        inner()
                    }
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "${editContent.length}/2000",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFB0B8C4),
                    fontSize = 11.sp,
                    textAlign = TextAlign.End
                )
            }

            // 已有媒体时给出只读提示（媒体不可编辑）
            if (hasMedia) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFF0FDF4))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.Gallery,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF16A34A)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "已包含 ${post.images.size} 张图片 / ${post.videos.size} 个视频，编辑仅修改文字与权限，媒体保持不变",
                        color = Color(0xFF166534),
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "可见范围",
                color = Color(0xFF111827),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Group posts get a fixed note in place of the pills, because their visibility can't
            // change.
            if (isGroupDynamic) {
                Spacer(modifier = Modifier.height(8.dp))
                Text("群聊关联动态固定为公开可见", color = Color(0xFF9CA3AF), fontSize = 12.sp)
            } else {
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one pill per CircleVisibility entry. Highlighting uses
                    // editVisibility directly, which equals the effective value because this
                    // branch is skipped for group posts.
                    CircleVisibility.entries.forEach { v ->
                        val selected = editVisibility == v
                        Text(
                            text = v.labelZh,
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(if (selected) Color(0xFFFFEDE8) else Color(0xFFF3F4F6))
                                    .clickable(
                                        indication = null,
                                        interactionSource = remember { MutableInteractionSource() }
                                    ) {
                                        // Leaving Custom clears the picked friends but not
                                        // hasExplicitFriendSelection. So once the picker has been
                                        // used, switching back to Custom needs a new pick before
                                        // save succeeds, even when the original whitelist was
                                        // non-empty.
                                        editVisibility = v
                                        if (v != CircleVisibility.Custom) {
                                            // 切到非 custom：清空已选好友
                                            selectedFriendsFromPicker = emptyList()
                                        }
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = if (selected) Color(0xFFE92817) else Color(0xFF6B7280),
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(editVisibility.hintZh, color = Color(0xFF9CA3AF), fontSize = 12.sp)
            }
            // The friend section follows the effective visibility, so it never shows for group
            // posts.
            if (effectiveEditVisibility == CircleVisibility.Custom) {
                Spacer(modifier = Modifier.height(12.dp))
                // The section shows one of three things: the picked friends, a note that the
                // original whitelist is kept (only when nothing was picked explicitly and the
                // original is non-empty), or neither.
                if (selectedFriendsFromPicker.isNotEmpty()) {
                    // 已选好友：每个一行渲染昵称与荟音号
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        selectedFriendsFromPicker.forEach { f ->
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Color.White)
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(f.nickname.ifBlank { "好友" }, color = Color(0xFF111827), fontSize = 14.sp)
                                    if (f.userNo.isNotBlank()) {
                                        Text(
                                            "荟音号: ${f.userNo}",
                                            color = Color(0xFF9CA3AF),
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                                // 单个移除：点击 ✕ 只移除当前好友。
                                Icon(
                                    imageVector = Iconsax.Outline.CloseCircle,
                                    contentDescription = "移除",
                                    modifier =
                                        Modifier
                                            .size(20.dp)
                                            .clickable {
                                                // Removes by userId, so every entry with that id
                                                // goes. hasExplicitFriendSelection stays as it is.
                                                selectedFriendsFromPicker =
                                                    selectedFriendsFromPicker.filter { it.userId != f.userId }
                                            },
                                    tint = Color(0xFF9CA3AF)
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                } else if (!hasExplicitFriendSelection && originalPermitted.isNotEmpty()) {
                    // 未重新选择时提示沿用原白名单
                    Text(
                        "已保留原“指定好友可见”选择（${originalPermitted.size} 位好友），可重新选择",
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // The button label switches to "pick again" once any friend is chosen. Tapping it
                // only raises showFriendPicker.
                Text(
                    text = if (selectedFriendsFromPicker.isEmpty()) "选择可见好友" else "重新选择可见好友",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFFFFEDE8))
                            .clickable(
                                indication = null,
                                interactionSource = remember { MutableInteractionSource() }
                            ) { showFriendPicker = true }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    color = Color(0xFFE92817),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("禁止评论", color = Color(0xFF111827), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "开启后他人无法评论这条动态",
                        modifier = Modifier.padding(top = 2.dp),
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = editCommentDisabled,
                    onCheckedChange = { editCommentDisabled = it },
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFFE92817),
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFE5E7EB),
                        )
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "保存后将重新发布这条动态",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF9CA3AF),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // The picker sheet is composed only while showFriendPicker is true. Its onSave does not clear
    // that flag itself; closing depends on onDismiss.
    if (showFriendPicker) {
        // 预勾选：当前已选好友 + 原始 permittedUserIds。
        val initialUserIds =
            (selectedFriendsFromPicker.map { it.userId } + originalPermitted).toSet()
        // Pre-checks the union of the current picks and the original whitelist. For example, with
        // original [a, b] and picks [c], the sheet opens with a, b and c checked, even if a and b
        // were left out of the earlier pick. Saving replaces the picks and marks the selection as
        // explicit.
        CircleVisibilityFriendPickerSheet(
            visible = true,
            initialSelectedUserIds = initialUserIds,
            onDismiss = { showFriendPicker = false },
            onSave = { picked ->
                hasExplicitFriendSelection = true
                selectedFriendsFromPicker = picked
            },
        )
    }
}

/**
 * 我的动态卡片：正文、首图、时间与状态；右上「⋯」菜单可编辑 / 删除 / 下架，底部收藏开关。
 */
@Composable
private fun MyCirclePostCard(
    post: CirclePostItem,
    isFavorite: Boolean,
    isFavoriteProcessing: Boolean,
    isMenuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onToggleFavorite: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOffline: () -> Unit,
    onOpen: () -> Unit,
) {
    // A tap on the card opens the post, while the menu symbol and the favorite label handle their
    // own taps.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(onClick = onOpen).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The timestamp is shown as its first 16 characters with 'T' turned into a space, so
            // an ISO-style value loses its seconds. Shorter strings are shown whole.
            Text(post.createTime.take(16).replace('T', ' '), color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // An offlineStatus of 1 shows the offline badge. The same check picks the menu's
            // online/offline label, and Content uses it to route the toggle.
            if (post.offlineStatus == 1) Text("已下架", color = Color(0xFFF59E0B), fontSize = 12.sp)
            Box {
                Text("⋯", color = Color(0xFF6B7280), fontSize = 18.sp, modifier = Modifier.clickable { onMenuExpandedChange(true) }.padding(horizontal = 8.dp))
                // Whether the menu is expanded is owned by Content through expandedMenuPostId.
                // Each item closes the menu before running its action.
                DropdownMenu(expanded = isMenuExpanded, onDismissRequest = { onMenuExpandedChange(false) }) {
                    DropdownMenuItem(text = { Text("编辑") }, onClick = { onMenuExpandedChange(false); onEdit() })
                    DropdownMenuItem(text = { Text(if (post.offlineStatus == 1) "重新上架" else "下架") }, onClick = { onMenuExpandedChange(false); onOffline() })
                    DropdownMenuItem(text = { Text("删除", color = Color(0xFFEF4444)) }, onClick = { onMenuExpandedChange(false); onDelete() })
                }
            }
        }
        if (post.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(post.content, color = Color(0xFF111827), fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // Only one thumbnail is shown: the first image, or else the poster when it is not blank.
        // With neither, no image row is drawn.
        val cover = post.images.firstOrNull() ?: post.posterUrl.takeIf { it.isNotBlank() }
        if (cover != null) {
            Spacer(Modifier.height(8.dp))
            AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)))
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The like and comment counts come straight from the post. The favorite count changed
            // by bumpFavoriteCount is not shown on this card.
            Text("赞 ${post.likeCount}  评论 ${post.commentCount}", color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The favorite label is disabled while a request for this post is in flight. This
            // matches the busy-flag guard in Content's toggle handler.
            Text(
                if (isFavorite) "已收藏" else "收藏",
                color = if (isFavorite) Color(0xFFF59E0B) else Color(0xFF6B7280),
                fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = !isFavoriteProcessing, onClick = onToggleFavorite),
            )
        }
    }
}
