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
        val model = rememberScreenModel { MyCirclePostsScreenModel() }
        val posts by model.posts.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()

        // Holding a single id means opening one card's menu closes any other.
        var expandedMenuPostId by remember { mutableStateOf<String?>(null) }
        var editingPost by remember { mutableStateOf<CirclePostItem?>(null) }
        var deletingPost by remember { mutableStateOf<CirclePostItem?>(null) }
        var offliningPost by remember { mutableStateOf<CirclePostItem?>(null) }

        // 收藏状态：已收藏的动态 id、动态 id 对应的收藏记录 id、正在处理收藏请求的动态
        val circleFavoriteIds = remember { mutableStateListOf<String>() }
        val circleFavoriteItemIds = remember { mutableStateMapOf<String, Long>() }
        val circleFavoriteInFlight = remember { mutableStateMapOf<String, Boolean>() }

        // 在 scope 中拉取 type=circle 的收藏列表，重建收藏状态；失败时保持原状态
        fun refreshCircleFavorites() {
            scope.launch {
                try {
                    val list = FavoriteApi.getList(type = "circle", isVideoCircle = false)
                    // Clearing happens only after getList returns. A failed fetch therefore leaves
                    // the previous favorite state untouched.
                    circleFavoriteIds.clear()
                    circleFavoriteItemIds.clear()
                    for (it in list) {
                        val url = it.url.trim()
                        // Records with a blank url can't be matched to any post, so they are
                        // skipped.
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

        // Both effects are keyed on Unit, so they run once when this content enters composition,
        // not on recomposition.
        LaunchedEffect(Unit) { model.loadFirstPage() }

        val openPost: (CirclePostItem) -> Unit = { post ->
            navigator.push(BubbleCircleScreen(initialPostId = post.id))
        }

        // With distinctUntilChanged, a load is attempted only when the condition flips from false
        // to true, not on every scroll frame.
        LaunchedEffect(listState) {
            snapshotFlow {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // totalItemsCount includes the load_more footer. With 10 posts there are 11 items,
                // and this turns true once index 9, the last post, is visible.
                last != null && last.index >= listState.layoutInfo.totalItemsCount - 2
            }.distinctUntilChanged().collect { needsMore ->
                if (needsMore && !isLoading && !isLoadingMore && hasMore && posts.isNotEmpty()) {
                    model.loadMore()
                }
            }
        }

        // The edit view replaces the whole screen, and the dialogs below are not shown while it is
        // open. State and effects set up above stay remembered, so the list position and favorites
        // survive returning from the edit view.
        editingPost?.let { post ->
            MyCirclePostEditView(
                post = post,
                onDismiss = { editingPost = null },
                onSubmit = { content, allowComment, visibility, permittedUserIds ->
                    editingPost = null
                    model.updatePost(post.id, content, allowComment, visibility, permittedUserIds)
                }
            )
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
                MyCirclePostsTopBar(
                    onCreate = {
                        AccessGate.checkPostPublish {
                            navigator.push(BubbleCircleScreen(enterCommentsImmediately = true, isPublishMode = true))
                        }
                    }
                )
            }

            when {
                // The spinner is shown only when there is nothing to show yet. A reload with
                // existing posts keeps the list on screen.
                isLoading && posts.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFFE92817),
                            strokeWidth = 2.5.dp
                        )
                    }
                }

                // Reached only when not loading, so the empty state never flashes during the first
                // fetch.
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
                        // Passing indication = null removes the ripple on the pill button.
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
                                    // Publishing goes through AccessGate, and navigation happens
                                    // only in its callback.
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
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .padding(top = 12.dp, bottom = 20.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The prefix keeps post keys from ever colliding with the "load_more"
                        // footer key.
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
                                        try {
                                            // A favorite with no known record id cannot be
                                            // deleted, so the map is rebuilt instead. This return
                                            // still reaches finally, clearing the in-flight flag,
                                            // but skips the FavoriteChanged event.
                                            val fid = circleFavoriteItemIds[post.id]
                                            if (circleFavoriteIds.contains(post.id)) {
                                                if (fid == null) {
                                                    refreshCircleFavorites()
                                                    return@launch
                                                }
                                                val resp = FavoriteApi.delete(fid, isVideoCircle = false)
                                                if (!resp.isSuccess) {
                                                    AppToast.show(
                                                        resp.msg.ifBlank { "取消收藏失败" }
                                                    )
                                                    return@launch
                                                }
                                                circleFavoriteIds.remove(post.id)
                                                circleFavoriteItemIds.remove(post.id)
                                                // The count is adjusted locally only after the
                                                // server confirms, so a failed request leaves it
                                                // unchanged.
                                                model.bumpFavoriteCount(post.id, delta = -1)
                                                AppToast.show("已取消收藏")
                                            } else {
                                                // Cover images come from the post's images, then its
                                                // poster, else none.
                                                val coverUrls: List<String> = when {
                                                    post.images.isNotEmpty() -> post.images
                                                    post.posterUrl.isNotBlank() -> listOf(post.posterUrl)
                                                    else -> emptyList()
                                                }
                                                // videoUrl wins; otherwise the first entry of videos
                                                // is used. A description is only built when one of
                                                // them is non-blank.
                                                val videoPick =
                                                    post.videoUrl.ifBlank {
                                                        post.videos.firstOrNull().orEmpty()
                                                    }
                                                val description = if (videoPick.isNotBlank()) {
                                                    circleFavoriteVideoDesc(videoPick)
                                                } else {
                                                    ""
                                                }
                                                // The favorite is titled by the author's nickname,
                                                // falling back to "动态" when that is blank.
                                                val title = post.user.nickname.ifBlank { "动态" }
                                                val req = FavoriteCreateRequest(
                                                    type = "circle",
                                                    content = post.content,
                                                    images = coverUrls,
                                                    url = post.id,
                                                    title = title,
                                                    description = description
                                                )
                                                val resp = FavoriteApi.create(req, isVideoCircle = false)
                                                if (!resp.isSuccess) {
                                                    AppToast.show(
                                                        resp.msg.ifBlank { "收藏失败" }
                                                    )
                                                    return@launch
                                                }
                                                // The id is added at once so the card shows as
                                                // favorited. The record id is only learned from the
                                                // refresh below. Until that refresh lands, a second
                                                // toggle takes the no-record-id path above rather
                                                // than deleting.
                                                circleFavoriteIds.add(post.id)
                                                refreshCircleFavorites()
                                                model.bumpFavoriteCount(post.id, delta = 1)
                                                AppToast.show("已收藏")
                                            }
                                            // Only reached after a successful create or delete;
                                            // every failure path returns before this.
                                            AppEventBus.post(AppEvent.FavoriteChanged)
                                        } catch (e: Exception) {
                                            // Uses the exception message when it is non-blank,
                                            // otherwise the generic text.
                                            AppToast.show(
                                                e.message?.takeIf { it.isNotBlank() } ?: "操作失败"
                                            )
                                        } finally {
                                            // Runs on every path, including early returns and
                                            // exceptions, so a post never stays stuck in
                                            // processing.
                                            circleFavoriteInFlight[post.id] = false
                                        }
                                    }
                                },
                                onEdit = { editingPost = post },
                                onDelete = { deletingPost = post },
                                onOffline = { offliningPost = post },
                                onOpen = { openPost(post) }
                            )
                        }

                        // The footer is always an item, even when empty, which the paging
                        // threshold above counts on.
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
