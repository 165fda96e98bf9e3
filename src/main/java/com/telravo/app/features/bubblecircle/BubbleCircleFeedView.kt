/*
 * Draws the circle feed as a horizontal pager with one page per entry of visibleTabs, and overlays
 * a text tab bar at the top. The TAB_* constants map to page indexes through pageOfTab and
 * tabOfPage, and both fall back to a default when the lookup fails. BubbleCircleFeedView keeps the
 * pager and the caller-owned selectedTab in step both ways. One effect scrolls the pager when
 * selectedTab changes, and another reports the new page's tab once a user swipe ends. While the
 * screen is on top it auto-refreshes the selected tab, with a per-tab cooldown. While the screen
 * is covered it warms the first post's video and poster. CircleTopBar highlights tabs from the
 * live pager position and cross-fades between a dark skin and a light skin for the commerce tab.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.SingletonImageLoader
import coil3.request.ImageRequest

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.ui.guest.GuestLoginPage
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.bubblecircle.fullscreen.FullScreenPostFeed
import com.telravo.app.features.groupbuy.components.CategoryGradientPaint
import com.telravo.app.features.groupbuy.components.categoryGradientContentColor
import com.telravo.app.features.groupbuy.components.gradientSliceBackground
import com.telravo.app.features.groupbuy.components.toPaintOrNull
import com.telravo.app.features.groupbuy.feed.GroupBuyVideoDealOverlay
import com.telravo.app.features.home.HomeScreen
import com.telravo.app.features.shop.SHOP_HEADER_GRADIENT_FADE
import com.telravo.app.features.shop.SHOP_HEADER_ROW_HEIGHT
import com.telravo.app.features.shop.shopHeaderFallbackGradient

import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// 圈子：各 tab 的水平分页 + 顶部文字 tab 行。

const val TAB_RECOMMEND = 0
const val TAB_AI_VOICE = 1
const val TAB_FOLLOW = 2
const val TAB_FRIENDS = 3
/**
 * Commerce page: it takes its label from commerceLabel instead of the fixed label list, and when
 * it is the shown page it gets a white background and the light top-bar skin.
 */
const val TAB_GROUP_BUY = 4
const val TAB_DRAMA = 5

/**
 * Equals the number of TAB_* constants, 0 through 5.
 */
const val CIRCLE_TAB_COUNT = 6   // 圈子完整 tab 数（推荐/短剧/商城/语聊/关注/好友）

// 圈内顶部文字 tab 行高度（不含状态栏）。
val CIRCLE_TOP_BAR_HEIGHT = 48.dp

// tab 行下方的额外间距：默认 / 团购形态 / 商城形态。
private val CircleTopBarBottomPadding = 8.dp
/**
 * Used in group-buy form both for the commerce page's top padding and for the light bar height, so
 * the page content starts exactly under the bar.
 */
private val CircleTopBarBottomPaddingGroupBuy = 2.dp
/**
 * In shop form the bar adds no gap, because the gradient band is drawn to run on into the shop
 * header.
 */
private val CircleTopBarBottomPaddingShop = 0.dp

/**
 * 圈子各 tab 的水平分页总入口，顶部叠加文字 tab 行。
 *
 * @param postsOf / hasMoreOf / isLoadingOf / loadedOf 各 tab 的数据与加载状态；
 *   [onLoadMore] / [onRefresh] 回调带 tab 常量。
 * @param aiVoicePage 语聊页（tab 1）内容，由外层注入。
 * @param dramaPage 短剧页（tab 5）；null 时该页不渲染内容。参数为本页是否已落定且处于顶层。
 * @param dramaBottomInset 短剧页的底部留白。
 * @param visibleTabs 可见 tab，按页顺序排列。
 * @param commerceContent 商城页（tab 4）；参数为本页是否已落定且处于顶层、顶部 tab 栏占用的高度。
 * @param commerceLabel 商城 tab 文案。
 * @param commerceIsShop 商城 tab 是否为商城形态（顶部栏改用分类渐变色带）。
 * @param aiVoiceBottomInset 语聊页与全屏帖流的底部留白。
 * @param aiOverlayOpen / feedOverlayOpen 任一打开时收起顶部 tab 行并禁止左右滑动。
 */
@Composable
fun BubbleCircleFeedView(
    postsOf: (Int) -> List<CirclePostItem>,
    hasMoreOf: (Int) -> Boolean,
    isLoadingOf: (Int) -> Boolean,
    loadedOf: (Int) -> Boolean,
    onLike: (CirclePostItem) -> Unit,
    onOpenDetail: (CirclePostItem) -> Unit,
    onOpenComments: ((CirclePostItem) -> Unit)? = null,
    onFavorite: ((CirclePostItem) -> Unit)? = null,
    onShare: ((CirclePostItem) -> Unit)? = null,
    favoriteIds: Set<String> = emptySet(),
    onOpenVideo: ((CirclePostItem, Int) -> Unit)? = null,  // 接口兼容（已不再触发）
    onOpenImage: ((CirclePostItem, Int, Int) -> Unit)? = null,  // 接口兼容（已不再触发）
    onLoadMore: (Int) -> Unit,
    onRefresh: (Int) -> Unit,
    commerceContent: (@Composable (settled: Boolean, tabBarBandHeight: Dp) -> Unit)? = null,
    commerceLabel: String = "团购",
    commerceIsShop: Boolean = false,
    onOpenGroupBuyDeal: ((itemGUID: String, sourceShopID: String) -> Unit)? = null,
    aiVoicePage: @Composable () -> Unit,
    dramaPage: (@Composable (settled: Boolean) -> Unit)? = null,
    dramaBottomInset: Dp = 0.dp,
    visibleTabs: List<Int> = listOf(TAB_RECOMMEND, TAB_GROUP_BUY, TAB_AI_VOICE, TAB_FOLLOW, TAB_FRIENDS),
    modifier: Modifier = Modifier,
    selectedTab: Int = TAB_RECOMMEND,
    onTabSelected: (Int) -> Unit = {},
    aiVoiceBottomInset: Dp = 0.dp,
    aiOverlayOpen: Boolean = false,
    feedOverlayOpen: Boolean = false,
    // 图文沉浸阅读页当前打开的帖子 id；null 表示未打开。
    textReaderPostId: String? = null,
    onOpenTextReader: (String) -> Unit = {},
    onCloseTextReader: () -> Unit = {},
    currentUserId: String = "",
    isGuest: Boolean = false,
    // 全屏底栏外部回调（透传给 FullScreenPostFeed）。
    onUserClick: ((CirclePostItem) -> Unit)? = null,
    onGroupClick: ((CirclePostItem) -> Unit)? = null,
    onDealClick: ((CirclePostItem) -> Unit)? = null,
    onBoost: ((CirclePostItem) -> Unit)? = null,
    onFollow: ((CirclePostItem) -> Unit)? = null,
    feedListStates: List<LazyListState>? = null,
    feedPagerState: PagerState? = null,
) {
    // Held through rememberUpdatedState so the pageCount lambda of the remembered pager state
    // always reads the current tab count, even after visibleTabs changes.
    val visibleTabCount = visibleTabs.size
    val pageCountState = rememberUpdatedState(visibleTabCount)
    // A caller-supplied pager state wins. initialPage only affects the internally created state on
    // its first composition; later changes to selectedTab reach the pager through the alignment
    // effect below.
    val pagerState = feedPagerState ?: rememberPagerState(
        initialPage = pageOfTab(visibleTabs, selectedTab),
        pageCount = { pageCountState.value },
    )
    // 各 tab 全屏帖流当前所在的帖子下标（按 tab 记忆）。
    val postPages = remember { mutableStateMapOf<Int, Int>() }
    // Every effect below checks this flag: all but the warm-up effect do nothing unless the screen
    // is on top, and the warm-up effect runs only when it is not.
    val isTopScreen = LocalIsTopScreen.current
    // 供收集 pager 状态的 effect 读到最新选中 tab，而不作为重启 key。
    val selectedTabNow by rememberUpdatedState(selectedTab)
    // 每 tab 最近一次自动刷新的时刻，用于自动刷新的冷却。
    val autoRefreshMarks = remember { mutableMapOf<Int, TimeSource.Monotonic.ValueTimeMark>() }
    // Lets the auto-refresh effect, which restarts only on isTopScreen and selectedTab, call the
    // newest onRefresh.
    val refreshTabNow by rememberUpdatedState(onRefresh)
    // Makes the first on-top run only stamp the time, so the initial appearance never triggers a
    // refresh.
    var firstVisibleHandled by remember { mutableStateOf(false) }

    // 回到本层或切 tab 时自动刷新当前 tab：首次可见只记时刻；语聊 / 商城不刷新；
    // 只在已加载过、停在第一条帖子且已过冷却时触发。
    LaunchedEffect(isTopScreen, selectedTab) {
        if (!isTopScreen) return@LaunchedEffect
        val tab = selectedTab
        // On that first run the stamp also starts the cooldown, so this tab is not auto-refreshed
        // again until the cooldown has passed.
        if (!firstVisibleHandled) {
            firstVisibleHandled = true
            autoRefreshMarks[tab] = TimeSource.Monotonic.markNow()
            return@LaunchedEffect
        }
        // The AI voice and commerce pages are never auto-refreshed.
        if (tab == TAB_AI_VOICE || tab == TAB_GROUP_BUY) return@LaunchedEffect
        // A tab that has never finished loading is left to its own loading path.
        if (!loadedOf(tab)) return@LaunchedEffect
        // A tab with no saved index counts as page 0. If the user has scrolled past the first
        // post, the refresh is skipped so their place is not reset.
        if ((postPages[tab] ?: 0) != 0) return@LaunchedEffect
        val mark = autoRefreshMarks[tab]
        // Example with the 45 s cooldown: stamped at 0 s, back on top at 30 s means skip; back at
        // 50 s means re-stamp and refresh. A skipped return does not move the stamp, and a tab
        // with no stamp refreshes at once.
        if (mark != null && mark.elapsedNow() < DISCOVER_AUTO_REFRESH_COOLDOWN) return@LaunchedEffect
        autoRefreshMarks[tab] = TimeSource.Monotonic.markNow()
        refreshTabNow(tab)
    }

    // Captured during composition for the Coil image loader used by the warm-up effect.
    val context = LocalContext.current
    // 不在顶层时预热目标 tab（语聊 / 商城改为推荐）首条帖子的视频与封面。
    val warmTab = if (selectedTab == TAB_AI_VOICE || selectedTab == TAB_GROUP_BUY) TAB_RECOMMEND else selectedTab
    // Keyed on warmTab rather than selectedTab. Switching between AI voice and commerce while
    // covered maps to the same recommend tab, so it does not restart the warm-up.
    LaunchedEffect(isTopScreen, warmTab) {
        if (isTopScreen) return@LaunchedEffect
        // Suspends until postsOf(warmTab) yields a first post. If the list stays empty, the
        // coroutine waits until the keys change or it leaves composition.
        val post = snapshotFlow { postsOf(warmTab).firstOrNull() }.filterNotNull().first()
        // Prefers videoUrl and falls back to the first entry of videos. If both are blank, nothing
        // is prefetched.
        val videoUrl = post.videoUrl.ifBlank { post.videos.firstOrNull() ?: "" }
        if (videoUrl.isNotBlank()) {
            // Runs on the Default dispatcher, off the main thread. The poster request below is
            // only made after prefetchVideo returns.
            withContext(Dispatchers.Default) {
                prefetchVideo(videoUrl)
            }
        }
        // Same fallback pattern as the video: posterUrl first, then the first image.
        val posterUrl = post.posterUrl.ifBlank { post.images.firstOrNull() ?: "" }
        if (posterUrl.isNotBlank()) {
            // Enqueued on the Coil singleton loader and not awaited.
            SingletonImageLoader.get(context).enqueue(ImageRequest.Builder(context).data(posterUrl).build())
        }
    }

    // 外部选中 tab 变化时把 pager 对齐到对应页。
    LaunchedEffect(selectedTab, isTopScreen, visibleTabs) {
        // Also keyed on visibleTabs, so if the tab list changes, the same selected tab is remapped
        // to its new page index.
        if (!isTopScreen) return@LaunchedEffect
        val page = pageOfTab(visibleTabs, selectedTab)
        // requestScrollToPage jumps without animation. The comparison avoids issuing a jump to the
        // page already shown.
        if (pagerState.currentPage != page) pagerState.requestScrollToPage(page)
    }

    // 用户滑动翻页结束后把新页对应的 tab 回报给外层。
    LaunchedEffect(isTopScreen, visibleTabs) {
        // Restarts when visibleTabs changes so that tabOfPage uses the current list.
        if (!isTopScreen) return@LaunchedEffect
        var wasScrolling = false
        // Reports a tab only on the step from scrolling to idle. Idle emissions with no preceding
        // scroll are ignored. Example with visibleTabs [0,4,1,2,3]: a swipe emits (true,0), then
        // (true,1), then (false,1), which reports TAB_GROUP_BUY.
        snapshotFlow { pagerState.isScrollInProgress to pagerState.currentPage }.collect { (scrolling, page) ->
            if (scrolling) {
                wasScrolling = true
            } else if (wasScrolling) {
                wasScrolling = false
                val tab = tabOfPage(visibleTabs, page)
                // selectedTabNow is read without restarting the collector. Skipping a tab equal to
                // it keeps the current selection from being echoed back.
                if (tab != selectedTabNow) onTabSelected(tab)
            }
        }
    }

    // The outer background is white only while commerce is the selected tab.
    Box(
        modifier = modifier
            .fillMaxSize()
            // 商城 tab 浅底，其余页深底。
            .background(
                if (selectedTab == TAB_GROUP_BUY) Color.White else Color.Black
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Swiping between tabs is blocked while either overlay is open.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !aiOverlayOpen && !feedOverlayOpen,
        ) { page ->
            val tab = tabOfPage(visibleTabs, page)
            // Order matters: the guest check comes after commerce, AI voice and drama, so those
            // pages render for guests too. The else branch covers recommend and, for signed-in
            // users, follow and friends.
            when {
                // 商城页：内容让出顶部 tab 栏，并把栏高传给内容区。
                tab == TAB_GROUP_BUY -> {
                    // Status bar height in dp, read from the window insets.
                    val topInset = with(LocalDensity.current) {
                        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                    }
                    // Example with a 24dp status bar: 24 + 48 + 2 = 74dp in group-buy form, and
                    // 72dp in shop form. This matches the light bar height in CircleTopBar.
                    val tabBarHeight = topInset +
                        CIRCLE_TOP_BAR_HEIGHT +
                        if (commerceIsShop) CircleTopBarBottomPaddingShop else CircleTopBarBottomPaddingGroupBuy
                    Box(modifier = Modifier.fillMaxSize().padding(top = tabBarHeight)) {
                        // The settled flag is true only when the pager has settled on this page
                        // and the screen is on top. If commerceContent is null, the page is an
                        // empty padded box.
                        commerceContent?.invoke(pagerState.settledPage == page && isTopScreen, tabBarHeight)
                    }
                }
                // 语聊页：只让出底部留白。
                tab == TAB_AI_VOICE -> Box(modifier = Modifier.fillMaxSize().padding(bottom = aiVoiceBottomInset)) {
                    aiVoicePage()
                }
                // 短剧页：dramaPage 非 null 才渲染，只让出底部留白。
                tab == TAB_DRAMA -> Box(modifier = Modifier.fillMaxSize().padding(bottom = dramaBottomInset)) {
                    // A null dramaPage leaves an empty box that still keeps the bottom inset.
                    dramaPage?.invoke(pagerState.settledPage == page && isTopScreen)
                }
                // 游客看关注 / 好友 tab：渲染引导登录页。
                isGuest && (tab == TAB_FOLLOW || tab == TAB_FRIENDS) -> {
                    // Used to push the login page below both the status bar and the tab bar.
                    val topInset = with(LocalDensity.current) {
                        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                    }
                    // The go-to-recommend button only reports the tab; the pager then follows
                    // through the alignment effect.
                    GuestLoginPage(
                        title = if (tab == TAB_FOLLOW) "登录后查看关注动态" else "登录后查看好友动态",
                        message = if (tab == TAB_FOLLOW)
                            "关注感兴趣的人，登录后即可看到他们的最新动态"
                        else
                            "登录后可查看好友的动态，与好友互动",
                        modifier = Modifier.fillMaxSize().padding(top = topInset + CIRCLE_TOP_BAR_HEIGHT),
                        onGoRecommend = { onTabSelected(TAB_RECOMMEND) },
                    )
                }
                else -> {
                    // 其余 tab 走全屏帖流：一个 post 一屏，仅本页落定且处于顶层时视为激活。
                    Box(modifier = Modifier.fillMaxSize()) {
                        // postPages is handed over as savedPages. The auto-refresh check and the
                        // deal overlay read each tab's post index from this same map. Comments
                        // fall back to onOpenDetail when no comments callback is given, and the
                        // bottom inset reuses aiVoiceBottomInset.
                        FullScreenPostFeed(
                            tab = tab,
                            savedPages = postPages,
                            posts = postsOf(tab),
                            hasMore = hasMoreOf(tab),
                            loading = isLoadingOf(tab),
                            loaded = loadedOf(tab),
                            isTabVisible = pagerState.settledPage == page && isTopScreen,
                            overlayOpen = feedOverlayOpen,
                            onLike = onLike,
                            onOpenComments = onOpenComments ?: onOpenDetail,
                            onOpenDetail = onOpenDetail,
                            onLoadMore = onLoadMore,
                            onRetry = { onRefresh(tab) },
                            textReaderPostId = textReaderPostId,
                            onOpenTextReader = onOpenTextReader,
                            onCloseTextReader = onCloseTextReader,
                            bottomInset = aiVoiceBottomInset,
                            currentUserId = currentUserId,
                            favoriteIds = favoriteIds,
                            onFavorite = onFavorite,
                            onShare = onShare,
                            onFollow = onFollow,
                            onUserClick = onUserClick,
                            onGroupClick = onGroupClick,
                            onDealClick = onDealClick,
                            onBoost = onBoost,
                        )
                        // 团购商品浮层：仅本页激活、无覆盖层、未打开阅读页时显示。
                        if (onOpenGroupBuyDeal != null) {
                            // The overlay is created only when a deal callback is given.
                            // currentPageOf is remembered once and reads postPages when it is
                            // called, with a missing tab counting as 0. It sits 136dp above the
                            // bottom inset and leaves 80dp on the right.
                            GroupBuyVideoDealOverlay(
                                tab = tab,
                                postsOf = postsOf,
                                currentPageOf = remember { { postPages[it] ?: 0 } },
                                onOpenDeal = onOpenGroupBuyDeal,
                                visible = pagerState.settledPage == page &&
                                    isTopScreen &&
                                    !feedOverlayOpen &&
                                    textReaderPostId == null,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(
                                        start = 16.dp,
                                        end = 80.dp,
                                        bottom = aiVoiceBottomInset + 136.dp,
                                    ),
                            )
                        }
                    }
                }
            }
        }

        // 顶部文字 tab 行：任一覆盖层打开时不画。
        if (!aiOverlayOpen && !feedOverlayOpen) CircleTopBar(
            pagerState = pagerState,
            selectedTab = selectedTab,
            visibleTabs = visibleTabs,
            commerceLabel = commerceLabel,
            commerceIsShop = commerceIsShop,
            onTabSelected = onTabSelected,
            onRefreshTab = onRefresh,
        )
    }
}

/**
 * 可见 tab 列表，顺序固定：推荐 / 短剧 / 商城 / 语聊 / 关注 / 好友。
 *
 * - 短剧 tab 按 [dramaEnabled] 加入。
 * - 商城 tab 按 [commerceEnabled] 加入。
 * - 语聊 tab 按 [aiVoiceEnabled] 加入。
 * - 推荐、关注、好友常驻。
 */
fun circleVisibleTabs(
    aiVoiceEnabled: Boolean,
    commerceEnabled: Boolean = true,
    dramaEnabled: Boolean = false,
): List<Int> = buildList {
    // The order is fixed whatever the flags are. Example: aiVoiceEnabled true with the other
    // defaults gives [0,4,1,2,3], the same list as the default visibleTabs.
    add(TAB_RECOMMEND)
    if (dramaEnabled) add(TAB_DRAMA)
    if (commerceEnabled) add(TAB_GROUP_BUY)
    if (aiVoiceEnabled) add(TAB_AI_VOICE)
    add(TAB_FOLLOW)
    add(TAB_FRIENDS)
}

/** page 下标 → tab 常量；越界时回落到首个可见 tab。 */
fun tabOfPage(visibleTabs: List<Int>, page: Int): Int =
    if (page in visibleTabs.indices) visibleTabs[page] else visibleTabs.first()

/** tab 常量 → page 下标；tab 不可见时回落到第 0 页。 */
fun pageOfTab(visibleTabs: List<Int>, tab: Int): Int =
    visibleTabs.indexOf(tab).takeIf { it >= 0 } ?: 0

/** tab 文字标签（按 TAB_* 下标排列）。 */
private val CircleTabLabels = listOf("推荐", "语聊", "关注", "好友", "团购", "短剧")

/** tab 文字标签；商城 tab 使用 [commerceLabel]，越界回落到首个标签。 */
fun circleTabLabel(tab: Int, commerceLabel: String = "团购"): String =
    if (tab == TAB_GROUP_BUY) commerceLabel
    else CircleTabLabels.getOrElse(tab) { CircleTabLabels.first() }

/**
 * 顶部文字 tab 行。滚动中高亮跟随 pager 的实时位置，静止时用本地记录的高亮页；
 * 高亮页为商城 tab 时切换为浅色皮肤。
 */
@Composable
private fun CircleTopBar(
    pagerState: PagerState,
    selectedTab: Int,
    visibleTabs: List<Int>,
    commerceLabel: String,
    commerceIsShop: Boolean,
    onTabSelected: (Int) -> Unit,
    // 刷新指定 tab（双击已选中的 tab 触发）。
    onRefreshTab: (Int) -> Unit,
) {
    // The highlight index used while the pager is idle, seeded from selectedTab.
    var activePage by remember { mutableStateOf(pageOfTab(visibleTabs, selectedTab)) }
    // 外部选中变化时同步高亮页。
    LaunchedEffect(selectedTab, visibleTabs) { activePage = pageOfTab(visibleTabs, selectedTab) }
    // While idle, activePage follows whichever of the two effects ran last: the selectedTab sync
    // or this pager collector.
    LaunchedEffect(pagerState, visibleTabs) {
        // Both scrolling and idle emissions set activePage to currentPage, clamped to the last
        // visible index in case the pager briefly reports a page beyond the list.
        snapshotFlow { pagerState.isScrollInProgress to pagerState.currentPage }.collect { (scrolling, settledNow) ->
            if (scrolling) activePage = settledNow.coerceIn(0, visibleTabs.size - 1)
            else {
                activePage = settledNow.coerceIn(0, visibleTabs.size - 1)
            }
        }
    }

    // During a scroll, the highlight follows the rounded live position: page 1 with an offset of
    // 0.3 gives 1.3, which rounds to 1; an offset of 0.6 gives 1.6, which rounds to 2.
    val renderPage = if (pagerState.isScrollInProgress) {
        (pagerState.currentPage + pagerState.currentPageOffsetFraction).roundToInt()
            .coerceIn(0, visibleTabs.size - 1)
    } else activePage
    // getOrNull keeps an out-of-range page from throwing; such a page simply counts as not light.
    val lightTab = visibleTabs.getOrNull(renderPage) == TAB_GROUP_BUY
    // 浅色皮肤下 tab 行底部的额外间距：商城形态 0，团购形态 2dp。
    val bandBottomExtra = if (commerceIsShop) CircleTopBarBottomPaddingShop
    else CircleTopBarBottomPaddingGroupBuy
    // 同步主导航的浅色样式。
    LaunchedEffect(lightTab) {
        // Writes the shared HomeScreen.lightNavChrome state when the bar first appears and
        // whenever the skin flips.
        HomeScreen.lightNavChrome.value = lightTab
    }
    val topInset = with(LocalDensity.current) {
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    }
    // Example with a 24dp status bar: dark skin 24 + 48 + 8 = 80dp, group-buy light 74dp, shop
    // light 72dp.
    val tabBarHeight = topInset +
        CIRCLE_TOP_BAR_HEIGHT +
        if (lightTab) bandBottomExtra else CircleTopBarBottomPadding
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(tabBarHeight),
    ) {
        // 深浅两套皮肤叠放，按 skinT 交叉淡入淡出：0 = 深色渐变底，1 = 浅色皮肤。
        val skinT by animateFloatAsState(
            targetValue = if (lightTab) 1f else 0f,
            animationSpec = tween(180),
            label = "circleTopBarSkin",
        )
        // Cached settings are collected as state. shopPaint is rebuilt only when the gradient
        // setting changes, and the fallback gradient is used when it cannot be turned into a
        // paint.
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val shopHeaderGradient = settings.shopHeaderGradient
        val shopPaint: CategoryGradientPaint = remember(shopHeaderGradient) {
            shopHeaderGradient.toPaintOrNull() ?: shopHeaderFallbackGradient
        }
        // 浅色皮肤显现过半，且不是白字渐变的商城形态时，tab 文字改用深色。
        val shopGradientSurface = skinT > 0.5f && (
            !commerceIsShop || categoryGradientContentColor(shopPaint) != Color.White
        )
        // 商城形态画分类渐变色带（高度覆盖到商城头部行与渐隐区），团购形态画纯白。
        val bandBrush = if (commerceIsShop) Modifier.gradientSliceBackground(
            shopPaint,
            topInset + CIRCLE_TOP_BAR_HEIGHT + bandBottomExtra + SHOP_HEADER_ROW_HEIGHT + SHOP_HEADER_GRADIENT_FADE,
            0.dp,
        ) else Modifier.background(Color.White)
        // The light band fades in with skinT. In shop form the gradient is sized to the bar plus
        // the shop header row and fade, starting at offset 0, so this bar shows the top slice of
        // that span.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(skinT)
                .then(bandBrush),
        )
        // 深色皮肤：自上而下的黑色渐隐，保证白字在视频上可读。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(1f - skinT)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.55f),
                            Color.Black.copy(alpha = 0.28f),
                            Color.Transparent,
                        )
                    )
                ),
        )
        // Padded by the status bar inset, so the tab labels sit just below it, centred
        // horizontally as a group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topInset)
                .height(CIRCLE_TOP_BAR_HEIGHT),
            // 六个 tab 时间距 14dp，否则 26dp。
            horizontalArrangement = Arrangement.spacedBy(
                if (visibleTabs.size >= 6) 14.dp else 26.dp,
                Alignment.CenterHorizontally
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection compares page indexes, not tab constants, because renderPage is an index
            // into visibleTabs.
            visibleTabs.forEachIndexed { index, tab ->
                val label = circleTabLabel(tab, commerceLabel)
                CircleTopTab(
                    label = label,
                    selected = index == renderPage,
                    onClick = { onTabSelected(tab) },
                    // 仅当前高亮的 tab 响应双击刷新；商城 / 短剧不刷新。
                    onDoubleTap = when {
                        // Tabs that are not highlighted get no double-tap handler.
                        index != renderPage -> null
                        // Commerce and drama never refresh on a double tap.
                        tab == TAB_GROUP_BUY || tab == TAB_DRAMA -> null
                        else -> ({ onRefreshTab(tab) })
                    },
                    light = shopGradientSurface,
                )
            }
        }
    }
}

/**
 * 顶部 tab 单项：文字 + 下方药丸指示条（选中为品牌红，未选透明以保持行高）。
 */
@Composable
private fun CircleTopTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    // 双击回调，仅在 selected 时生效。
    onDoubleTap: (() -> Unit)? = null,
    // 浅色底上改用深色文字。
    light: Boolean = false,
) {
    // Full-strength text for the selected tab; dimColor below is used for the others.
    val textColor = if (light) Color(0xFF1A1A1A) else Color.White
    val dimColor = if (light) Color(0xFF555555) else Color.White.copy(alpha = 0.7f)
    // pointerInput 只以 selected 为 key，回调通过 rememberUpdatedState 读最新值。
    val onTapState = rememberUpdatedState(onClick)
    // The gesture detector restarts only when selected changes. Reading the callbacks through
    // these states means it always calls the newest ones.
    val onDoubleTapState = rememberUpdatedState(onDoubleTap)
    val modifier = Modifier
        .clip(RoundedCornerShape(8.dp))
        .pointerInput(selected) {
            // detectTapGestures delays onTap until the double-tap timeout whenever onDoubleTap is
            // set. Passing null for tabs that are not selected makes their single taps fire at
            // once.
            detectTapGestures(
                // 未选中时不设双击，单击无需等待双击判定。
                onTap = { onTapState.value() },
                onDoubleTap = if (selected) ({ onDoubleTapState.value?.invoke() }) else null,
            )
        }
    Column(
        modifier = modifier
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = if (selected) textColor else dimColor,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        // The indicator always takes 22 by 3.5dp, transparent when not selected, so the labels
        // keep the same height and do not shift.
        Box(
            modifier = Modifier
                .size(width = 22.dp, height = 3.5.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) BrandRed else Color.Transparent),
        )
    }
}

// 同一 tab 两次自动刷新之间的最短间隔。
private val DISCOVER_AUTO_REFRESH_COOLDOWN = 45.seconds
