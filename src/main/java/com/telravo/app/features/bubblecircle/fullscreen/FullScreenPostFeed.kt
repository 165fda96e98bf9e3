/*
 * Shows posts in a full-screen vertical pager, one post per page, and keeps each tab's page
 * position in the caller-owned savedPages map. Several LaunchedEffects keyed on the pager state
 * collect snapshotFlows of pager and list state. They record the settled page after a user scroll,
 * load more near the end, prefetch the next video, restore a saved page that lies beyond the
 * loaded list, and pull the pager back into range when the list shrinks. Those long-lived
 * collectors read parameters through rememberUpdatedState, so they see current values without
 * restarting. EmptyState is drawn over the pager whenever posts is empty.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.VideoCache
import com.telravo.app.core.util.LocalIsTopScreen

import kotlinx.coroutines.flow.distinctUntilChanged

/** 距末尾多少条时提前拉下一页 */
private const val LOAD_MORE_AHEAD = 3

/**
 * 全屏纵向分页的动态 Feed：每页一条动态，交给 [FullScreenPostPage] 渲染；
 * 列表为空时在 Pager 之上叠加空态 / 加载态。
 */
@Composable
fun FullScreenPostFeed(
    tab: Int,
    savedPages: MutableMap<Int, Int>,
    posts: List<CirclePostItem>,
    hasMore: Boolean,
    loading: Boolean,
    loaded: Boolean,
    isTabVisible: Boolean,
    overlayOpen: Boolean,
    onLike: (CirclePostItem) -> Unit,
    onOpenComments: (CirclePostItem) -> Unit,
    onOpenDetail: (CirclePostItem) -> Unit,
    onLoadMore: (Int) -> Unit,
    onRetry: () -> Unit,
    /** 当前打开文字阅读器的帖子 id */
    textReaderPostId: String? = null,
    /** 打开某条帖子的文字阅读器 */
    onOpenTextReader: (String) -> Unit = {},
    onCloseTextReader: () -> Unit = {},
    modifier: Modifier = Modifier,
    /** Pager 底部要让出的边距 */
    bottomInset: Dp = 0.dp,
    // 交互 callbacks（透传给各页 FullScreenPostPage）
    currentUserId: String = "",
    favoriteIds: Set<String> = emptySet(),
    onFavorite: ((CirclePostItem) -> Unit)? = null,
    onShare: ((CirclePostItem) -> Unit)? = null,
    onFollow: ((CirclePostItem) -> Unit)? = null,
    onUserClick: ((CirclePostItem) -> Unit)? = null,
    onGroupClick: ((CirclePostItem) -> Unit)? = null,
    onBoost: ((CirclePostItem) -> Unit)? = null,
    onDealClick: ((CirclePostItem) -> Unit)? = null,
) {
    // 初始页取本页签保存的页码，并夹到当前列表范围内
    val initialPage = remember {
        (savedPages[tab] ?: 0).coerceIn(0, (posts.size - 1).coerceAtLeast(0))
    }
    // The page count lambda reads posts.size at each measure, while initialPage is computed only
    // on first composition. For example, a saved page 7 with 3 posts starts at page 2, and an
    // empty list starts at 0 because the upper bound is clamped to 0.
    val pagerState = rememberPagerState(initialPage) { posts.size }
    val isTop = LocalIsTopScreen.current
    // This lets the collectors below check LocalIsTopScreen's latest value without being restarted
    // when it changes.
    val isTopNow by rememberUpdatedState(isTop)

    // 用户翻页落定后，位于栈顶时记下本页签的页码
    LaunchedEffect(pagerState) {
        // A settle reached without a scroll seen before it, such as the flow's first emission, is
        // not written to savedPages.
        var dragged = false
        snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
            .distinctUntilChanged()
            .collect { (scrolling, page) ->
                if (scrolling) {
                    dragged = true
                    return@collect
                }
                // The page is saved only while this screen is on top, so page changes made while
                // off-screen cannot overwrite the stored position.
                if (dragged && isTopNow) savedPages[tab] = page
                dragged = false
            }
    }

    val postsNow by rememberUpdatedState(posts)

    // 回到栈顶时把页码校准回保存的页（离屏时可能被 0×0 测量打歪）
    LaunchedEffect(isTop, pagerState) {
        if (!isTop) return@LaunchedEffect
        val list = postsNow
        // An empty list is skipped because lastIndex would be -1, and coerceIn(0, -1) throws.
        if (list.isEmpty()) return@LaunchedEffect
        // For example, a saved page 9 with 6 posts targets page 5.
        val target = (savedPages[tab] ?: 0).coerceIn(0, list.lastIndex)
        if (pagerState.currentPage != target) {
            if (AppConfig.App.debug) println("🟢 [FullScreenPostFeed] 回到栈顶：作品页码 ${pagerState.currentPage} → $target（离屏时被 0×0 测量打歪）")
            // requestScrollToPage does not suspend; the pager applies the new position on its next
            // layout.
            pagerState.requestScrollToPage(target)
        }
    }

    val currentHasMore by rememberUpdatedState(hasMore)
    val currentLoading by rememberUpdatedState(loading)
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)

    // 接近末尾时加载更多
    LaunchedEffect(pagerState) {
        // This runs again whenever the settled page or the list size changes. With 10 posts and
        // LOAD_MORE_AHEAD 3, settling on page 7, 8 or 9 requests more. distinctUntilChanged keeps
        // a repeated (page, size) pair from firing twice.
        snapshotFlow { pagerState.settledPage to postsNow.size }
            .distinctUntilChanged()
            .collect { (page, size) ->
                if (size > 0 && isTopNow && currentHasMore && !currentLoading &&
                    page >= size - LOAD_MORE_AHEAD
                ) {
                    currentOnLoadMore(tab)
                }
            }
    }

    val currentPosts by rememberUpdatedState(posts)
    val tabVisibleNow by rememberUpdatedState(isTabVisible)

    // 页签可见且在栈顶时，预取下一页的视频
    LaunchedEffect(pagerState) {
        // Remembering the last prefetched id stops the same post from being prefetched again when
        // only the list size or the active flag changes while the page stays put.
        var lastPrefetchPostId: String? = null
        snapshotFlow { Triple(pagerState.settledPage, isTopNow && tabVisibleNow, currentPosts.size) }
            .distinctUntilChanged()
            .collect { (page, active, _) ->
                if (!active) return@collect
                val next = currentPosts.getOrNull(page + 1) ?: return@collect
                if (next.id == lastPrefetchPostId) return@collect
                lastPrefetchPostId = next.id
                // The size argument is 25 × 1024 × 1024 = 26,214,400. Posts without a videoUrl
                // prefetch nothing.
                next.videoUrl?.let { VideoCache.prefetch(it, 25 * 1024 * 1024L) }
            }
    }

    // 在栈顶但页签不可见时取消预取
    LaunchedEffect(isTopNow, isTabVisible) { if (isTopNow && !isTabVisible) VideoCache.cancelPrefetch() }

    // 保存的页码超出已加载的条数时，先加载更多，够了再跳回去；用户自己滑动则放弃恢复
    LaunchedEffect(pagerState, tab) {
        val initial = savedPages[tab] ?: 0
        // Nothing needs restoring when the saved page is 0, negative or missing, since the pager
        // already starts at or near it.
        if (initial <= 0) return@LaunchedEffect
        var target = initial
        var restored = false
        var userScrolled = false
        // lastLoadSize allows at most one onLoadMore call per list size, so repeated emissions at
        // the same size do not resend the request.
        var lastLoadSize = -1
        snapshotFlow {
            RestoreFeedSignal(
                currentPosts.size,
                isTopNow,
                pagerState.isScrollInProgress,
                currentHasMore && !currentLoading,
                currentLoading,
            )
        }
            .distinctUntilChanged()
            .collect { (size, isTopSignal, scrolling, canLoadMore, isLoading) ->
                if (restored || userScrolled || !isTopSignal) return@collect
                // A scroll seen before restoring finishes is taken as the user's own swipe, and
                // restoring stops for good. A scroll started by scrollToPage below is ignored
                // because restored is set first.
                if (scrolling) {
                    userScrolled = true
                    return@collect
                }
                // The target index exists once size exceeds it. For example, saved page 12 with 13
                // posts jumps at once, while 10 posts with more available requests another page.
                if (size > target) {
                    restored = true
                    if (pagerState.currentPage != target) pagerState.scrollToPage(target)
                } else if (canLoadMore) {
                    if (lastLoadSize != size) {
                        lastLoadSize = size
                        currentOnLoadMore(tab)
                    }
                } else if (!isLoading && size > 0) {
                    // When nothing more can load, restoring falls back to the last post. For
                    // example, saved page 12 with only 10 posts in total ends on page 9.
                    target = size - 1
                    restored = true
                    if (pagerState.currentPage != target) pagerState.scrollToPage(target)
                }
            }
    }

    // 列表变短导致当前页越界时，跳回保存的页（夹到新范围内）
    LaunchedEffect(pagerState) {
        snapshotFlow { Triple(currentPosts.size, isTopNow, pagerState.isScrollInProgress) }
            .distinctUntilChanged()
            .collect { (size, isTopSignal, scrolling) ->
                if (size == 0 || !isTopSignal || scrolling) return@collect
                // For example, if the current page is 8 and the list shrinks to 5 posts, the saved
                // page is clamped into 0..4 and scrolled to.
                if (pagerState.currentPage > size - 1) {
                    val page = (savedPages[tab] ?: 0).coerceIn(0, size - 1)
                    pagerState.scrollToPage(page)
                }
            }
    }

    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // beyondViewportPageCount = 1 keeps one page on each side composed. Swiping is disabled
        // while an overlay or the text reader is open.
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(bottom = bottomInset),
            beyondViewportPageCount = 1,
            userScrollEnabled = !overlayOpen && textReaderPostId == null,
        ) { idx ->
            val post = posts.getOrNull(idx) ?: return@VerticalPager
            // Only the page matching settledPage counts as settled, so during a swipe the page
            // being left keeps that flag until the pager comes to rest.
            val isSettled = idx == pagerState.settledPage
            // 自己的帖子不给关注入口
            val onFollowCb = onFollow?.takeIf { post.userId != currentUserId }?.let { cb -> { cb(post) } }
            FullScreenPostPage(
                post = post,
                isSettled = isSettled,
                isVisible = isTabVisible,
                currentUserId = currentUserId,
                isFavorited = post.id in favoriteIds,
                onLike = { onLike(post) },
                onOpenComments = { onOpenComments(post) },
                onOpenDetail = { onOpenDetail(post) },
                isReading = textReaderPostId == post.id,
                onOpenReader = { onOpenTextReader(post.id) },
                onCloseReader = onCloseTextReader,
                onFavorite = onFavorite?.let { cb -> { cb(post) } },
                onShare = onShare?.let { cb -> { cb(post) } },
                onFollow = onFollowCb,
                onUserClick = onUserClick?.let { cb -> { cb(post) } },
                onGroupClick = onGroupClick?.let { cb -> { cb(post) } },
                onBoost = onBoost?.let { cb -> { cb(post) } },
                onDealClick = onDealClick?.let { cb -> { cb(post) } },
            )
        }

        // 空/加载态（叠加在 Pager 之上）
        if (posts.isEmpty()) {
            // EmptyState fills the same Box after the pager, so it is drawn on top of the black
            // pager background.
            EmptyState(tab = tab, loading = loading, loaded = loaded, onRetry = onRetry)
        }
    }
}

/**
 * Shows a message with a retry button only when loading has finished and loaded is true.
 * Otherwise, including before the first load starts, it shows a spinner.
 */
@Composable
private fun EmptyState(tab: Int, loading: Boolean, loaded: Boolean, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (!loading && loaded) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text("暂无动态", color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                // The secondary text is chosen by tab index: tabs 2 and 3 each have their own
                // text, and every other tab uses the default text.
                val sub = when (tab) {
                    2 -> "先去「推荐」看看，关注几个感兴趣的人吧"
                    3 -> "还没有好友发动态，去「推荐」逛逛吧"
                    else -> "快来发布第一条荟音圈吧~"
                }
                Text(sub, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
                Spacer(Modifier.height(20.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onRetry)
                        .padding(horizontal = 22.dp, vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("重新加载", color = Color.White, fontSize = 13.sp) }
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White.copy(alpha = 0.8f), strokeWidth = 2.dp)
                Spacer(Modifier.height(14.dp))
                Text("加载中…", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        }
    }
}
