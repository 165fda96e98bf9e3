/*
 * Shows one user's posts as a paged list with loading, empty and list states, all driven by the
 * flows of a per-user screen model. Content collects those flows and starts two effects: one adds
 * to a post's share count when a share event arrives, and one watches the scroll position to
 * request the next page. It then draws a top bar and one of three bodies. Card callbacks send
 * likes and favorite counts back to the model and push other screens for detail, forwarding,
 * reporting, groups and deals. At most one card's more menu is open at a time, tracked by a single
 * post id.
 */
package com.telravo.app.features.profile.userposts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.bubblecircle.CirclePostForwardScreen
import com.telravo.app.features.bubblecircle.PostCard
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.features.group.GroupProfileScreen
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.profile.widgets.rememberCircleFavoriteState

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Gallery

import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.font.FontWeight

/**
 * 用户动态列表页：展示某个用户发布的动态，支持分页上拉加载和收藏。
 *
 * [userId] 目标用户 ID。[userName] 仅用于标题展示，可为空串（空白时标题为“TA的动态”）。
 */
class UserPostsScreen(
    private val userId: String,
    private val userName: String = ""
) : Screen {

    @Composable
    override fun Content() {
        // The tag puts userId into the model's key, so the model survives recomposition and is
        // bound to this user rather than shared across users.
        val model = rememberScreenModel(tag = userId) {
            UserPostsScreenModel(userId)
        }
        val posts by model.posts.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        val listState = rememberLazyListState()

        // Favorite toggles report the new count back into the model, so the count on the card
        // moves together with the favorited flag.
        val favoriteState = rememberCircleFavoriteState { postId, count ->
            model.bumpFavoriteCount(postId, count)
        }

        // 监听转发完成事件，本地把 shareCount 累加，刷新列表上的转发数。
        LaunchedEffect(Unit) {
            // Keyed on Unit, this collection starts once, runs for as long as Content stays
            // composed, and ignores every event except CirclePostShared.
            AppEventBus.events.collect { event ->
                if (event is AppEvent.CirclePostShared) {
                    model.bumpShareCount(event.postId)
                }
            }
        }

        // 上拉加载：监听滚动位置，接近列表底部 3 项以内时触发加载更多。
        // 用 rememberUpdatedState 把最新状态暴露给 LaunchedEffect。
        val hasMoreNow by rememberUpdatedState(hasMore)
        // Holding the latest flags this way lets the long-lived effect below see current values
        // without restarting each time they change.
        val loadingMoreNow by rememberUpdatedState(isLoadingMore)
        // Keyed on listState, so the scroll watcher restarts only if the list state object itself
        // changes.
        LaunchedEffect(listState) {
            snapshotFlow {
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // When nothing is visible yet the index falls back to 0, which cannot pass the
                // threshold below unless the total is tiny.
                val last = lastVisible?.index ?: 0
                val total = listState.layoutInfo.totalItemsCount
                // distinctUntilChanged drops repeated pairs, so loadMore is only considered when
                // the last visible index or the item count actually changes.
                last to total
            }.distinctUntilChanged().collect { (lastIdx, total) ->
                // 直接读 rememberUpdatedState 包装后的最新值，不会缓存旧值。
                if (total > 1 && lastIdx >= total - 3 && hasMoreNow && !loadingMoreNow) {
                    // The total includes the footer item. For example, 10 posts plus the footer
                    // give total 11, so loading starts once index 8 (the ninth post) is visible.
                    // The total > 1 check excludes a list holding only the footer.
                    model.loadMore()
                }
            }
        }

        // Null means no menu is open. Tapping more on the card whose menu is already open closes
        // it again.
        var moreMenuPostId by remember { mutableStateOf<String?>(null) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF7F8FA))
        ) {
            UserPostsTopBar(
                title = if (userName.isBlank()) "TA的动态" else "$userName 的动态",
                onBack = { navigator.pop() }
            )

            // The spinner covers both an in-flight load and the time before the first load
            // completes, so the empty message only appears after a finished load returns no posts.
            val readyContent = !isLoading && loaded
            when {
                !readyContent -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color(0xFFE92817),
                        strokeWidth = 2.dp
                    )
                }

                // Reached only when loading has finished and the list is empty.
                posts.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 40.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.Gallery,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = Color(0xFFD1D5DB)
                        )
                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = "TA 还没有发布过动态",
                            color = Color(0xFF9CA3AF),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp)
                ) {
                    // Lazy list keys must be unique, and the "post_" prefix keeps post keys apart
                    // from the "load_more" footer key. Two posts with the same id would still
                    // collide.
                    items(posts, key = { "post_${it.id}" }) { post ->
                        PostCard(
                            post = post,
                            onLikeClick = { model.toggleLike(post) },
                            onCommentClick = { openPostDetail(navigator, post.id) },
                            onFavoriteClick = { favoriteState.toggle(post) },
                            onForwardClick = { navigator.push(CirclePostForwardScreen(post)) },
                            isFavorited = favoriteState.isFavorited(post.id),
                            onCardClick = { openPostDetail(navigator, post.id) },
                            onImageClick = if (post.displayType() == PostType.IMAGE) {
                                { openPostDetail(navigator, post.id) }
                            } else null,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            showMoreMenu = moreMenuPostId == post.id,
                            onMoreClick = {
                                moreMenuPostId = if (moreMenuPostId == post.id) null else post.id
                            },
                            onDismissMore = { moreMenuPostId = null },
                            onReport = {
                                moreMenuPostId = null
                                val targetId = post.userId.toLongOrNull()
                                if (targetId != null && targetId > 0) {
                                    // The report targets the post's author, not the post. An
                                    // author id that is not a number, or is 0 or negative (for
                                    // example "abc" or "0"), shows a toast instead.
                                    navigator.push(InformScreen(ReportTarget.User(targetId)))
                                } else {
                                    AppToast.show("举报失败：用户ID无效")
                                }
                            },
                            onGroupTitleClick = {
                                val group = post.relation?.group
                                if (group != null && group.groupId.isNotBlank()) {
                                    // The tap does nothing unless the post carries a group
                                    // relation with a non-blank groupId.
                                    navigator.push(
                                        GroupProfileScreen(
                                            group.groupId,
                                            group.groupName,
                                            group.portrait
                                        )
                                    )
                                }
                            },
                            onDealCardClick = {
                                val id = post.relation?.deal?.dealId?.takeIf { it.isNotBlank() } ?: post.relationId
                                if (!id.isNullOrBlank()) {
                                    // The id comes from relation.deal.dealId when it is non-blank,
                                    // otherwise from relationId. For example, dealId "" and
                                    // relationId "42" open deal "42". If both are blank or null,
                                    // nothing opens.
                                    navigator.push(
                                        GroupBuyDealDetailScreen(
                                            dealId = id,
                                            source = "circle"
                                        )
                                    )
                                }
                            }
                        )
                    }

                    // The footer is always the last item and is counted in totalItemsCount, which
                    // the scroll threshold above depends on.
                    item(key = "load_more") {
                        LoadMoreFooter(
                            isLoadingMore = isLoadingMore,
                            hasMore = hasMore,
                            isEmpty = posts.isEmpty()
                        )
                    }
                }
            }
        }
    }

    /**
     * Card taps, comment taps and image taps all lead here, so they open the same detail screen.
     */
    private fun openPostDetail(navigator: Navigator, postId: String) {
        navigator.push(BubbleCircleScreen(postId = postId))
    }
}

/**
 * A simple bar with a back button on the left and a single-line bold title centered between the
 * button and a matching spacer.
 */
@Composable
private fun UserPostsTopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
            Text("←", fontSize = 20.sp, color = Color(0xFF1F2937))
        }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Color(0xFF1F2937),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // The spacer matches the 40.dp back button, so the weighted title is centered on the full
        // bar width rather than pushed off-center.
        Spacer(Modifier.width(40.dp))
    }
}
