/*
 * Renders the discover page's full-screen circle feed, keeping per-tab posts, load flags and page
 * numbers in remembered Compose state keyed by tab index and handing them to BubbleCircleFeedView
 * as lookup lambdas. Every fetch goes through the local load helper, which forwards all of that
 * state to loadPosts: a tab loads page 1 the first time it is selected, refresh asks for page 1
 * again, and load-more asks for the next page. Like, follow, favorite and share first pass
 * GuestGate.requireLogin. Share, boost, bid and the text reader are overlays whose presence,
 * together with the voice-call state, feeds the effect that decides whether the home bottom bar is
 * hidden.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import com.telravo.app.features.aivoice.AiVoiceCallManager
import com.telravo.app.features.aivoice.AiVoiceState
import com.telravo.app.features.home.HomeScreen
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.CirclePostItem
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.GroupBuyConfigStore
import com.telravo.app.features.groupbuy.GroupBuyHomeScreen
import com.telravo.app.features.profile.OpenDealFromPostAction
import com.telravo.app.features.profile.OpenGroupFromPostAction
import com.telravo.app.features.profile.widgets.rememberCircleFavoriteState
import com.telravo.app.features.shop.ShopHomeScreen
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.drama.ShortDramaScreen
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.features.search.UnifiedSearchScreen
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.SearchNormal1
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 圈子页（首页「发现」tab 内嵌）：圈子各 tab 的全屏帖流（推荐 / 短剧 / 语聊 / 关注 / 好友），
 * 语聊 tab 嵌 AI 角色播放流，右上角搜索进入综合搜索。
 */
@Composable
internal fun CircleFeed() {
    val scope = rememberCoroutineScope()
    val isGuest = GuestGate.isGuest
    // Holds CIRCLE_TAB_COUNT snapshot lists, one per tab index, so every tab value used with
    // postsOf must lie below that count or the list lookup throws.
    val feedPosts = remember { List(CIRCLE_TAB_COUNT) { mutableStateListOf<CirclePostItem>() } }
    // These maps are keyed by tab index and start empty; the lambdas compare with == true, so a
    // tab with no entry counts as not loaded, not loading and having no more pages.
    val feedLoaded = remember { mutableStateMapOf<Int, Boolean>() }
    val feedLoading = remember { mutableStateMapOf<Int, Boolean>() }
    val feedHasMore = remember { mutableStateMapOf<Int, Boolean>() }
    // A missing entry counts as page 1 in onLoadMore, so the first load-more asks for page 2; with
    // feedPage[tab] == 3 it asks for page 4.
    val feedPage = remember { mutableStateMapOf<Int, Int>() }
    // Shared by the loaders and post actions; whenever toastMessage is non-null, a centred pill
    // shows it above everything else.
    val toastJob = remember { mutableStateOf<Job?>(null) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    // Read once from the cache on first composition; later changes to the cached settings reach
    // this screen only after it leaves composition and comes back.
    val settings = remember { AppConfigApi.getCachedSystemSettings() }
    // Collected as state, so the commerce flags below are recomputed whenever the group-buy config
    // changes.
    val groupBuyConfig by GroupBuyConfigStore.config.collectAsState()
    // 底栏第二槽位没放下的团购 / 商城进发现顶栏（槽位规则同 HomeScreen）
    val swapped = settings.shopGroupBuySwap && settings.circleEnabled
    // If swapped, the commerce tab exists only as the shop, and only when both mallSwitch and
    // channelEnabled are on; if not swapped, it is the group-buy tab whenever channelEnabled is
    // on. Example: swap and circle on, mallSwitch off, so there is no commerce tab; swap off,
    // channelEnabled on, so the tab is group buy.
    val commerceIsShop = swapped && settings.mallSwitch && groupBuyConfig.channelEnabled
    val commerceEnabled = commerceIsShop || (!swapped && groupBuyConfig.channelEnabled)
    // Rebuilt only when commerceEnabled changes; the voice tab is always requested, and the drama
    // flag comes from the settings snapshot.
    val visibleTabs = remember(commerceEnabled) { circleVisibleTabs(aiVoiceEnabled = true, commerceEnabled = commerceEnabled, dramaEnabled = settings.dramaSwitch) }
    // The first visible tab is chosen only on first composition; keeping the selection valid when
    // visibleTabs changes is left to the commerce and tab effects below, which receive this state.
    val selectedTab = remember { mutableStateOf(visibleTabs.first()) }
    // 游客不读收藏（读收藏要登录）：登录后才建收藏状态，建时自行拉取
    val favorites = if (isGuest) null else rememberCircleFavoriteState { id, delta -> updateFeedPost(feedPosts, id) { it.copy(favoriteCount = (it.favoriteCount + delta).coerceAtLeast(0)) } }
    // A non-null value opens the boost sheet for that post, and the bid target does the same for
    // the bid sheet; busy is passed to both payment calls.
    val boostTarget = remember { mutableStateOf<CirclePostItem?>(null) }
    val bidTarget = remember { mutableStateOf<CirclePostItem?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the id of the post shown in the text reader; null means the reader is closed.
    val readerPostId = remember { mutableStateOf<String?>(null) }
    // Stays empty here and fills both list slots of boostPost.
    val noPosts = remember { mutableStateListOf<CirclePostItem>() }
    // currentOrThrow fails if no navigator is provided; this navigator is used only for the group
    // and deal actions.
    val navigator = LocalNavigator.currentOrThrow
    // 首页底 tab 栏盖在发现页之上：帖流、语聊、短剧让出它的高度
    val bottomInset = if (HomeScreen.hideBottomBar.value) 0.dp else with(LocalDensity.current) { HomeScreen.bottomBarHeightPx.value.toDp() } +
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val aiOverlayOpen = remember { mutableStateOf(false) }
    val sharePost = remember { mutableStateOf<CirclePostItem?>(null) }
    // Created once and embedded; its overlay callback mirrors the role feed's overlay state into
    // aiOverlayOpen, which is passed on to the feed view.
    val roleFeed = remember { RoleFeedScreen(embedded = true).apply { onOverlayOpenChanged = { aiOverlayOpen.value = it } } }

    // Binds all shared feed state, so callers only supply a tab and a page.
    fun load(tab: Int, page: Int) =
        loadPosts(feedLoading, isGuest, scope, feedPosts, feedHasMore, feedPage, feedLoaded, toastJob, toastMessage, tab, page)

    LaunchedEffect(Unit) { loadGroupBuyConfig() }
    // Collected so the bottom-bar effect reruns whenever the call state changes.
    val voiceCall by AiVoiceCallManager.state.collectAsState()
    HideBottomBarOnDispose()
    // Reruns when any overlay target or the call state changes, so the bottom bar is re-evaluated
    // on each open or close.
    LaunchedEffect(sharePost.value, boostTarget.value, bidTarget.value, readerPostId.value, voiceCall.state) {
        // Counts as an active call while connecting or connected, and in no other state.
        val calling = voiceCall.state == AiVoiceState.CONNECTING || voiceCall.state == AiVoiceState.CONNECTED
        // The view is fixed to FEED here, and flags that this screen does not track are passed as
        // fresh false states.
        updateHideBottomBar(calling, mutableStateOf(BubbleCircleView.FEED), mutableStateOf(boostTarget.value != null), mutableStateOf(false),
            mutableStateOf(bidTarget.value != null), mutableStateOf(false), sharePost, mutableStateOf(false), readerPostId)
    }
    // Runs again each time commerceEnabled flips, with the selection state passed along.
    LaunchedEffect(commerceEnabled) { resetCommerceTab(commerceEnabled, selectedTab) }
    LaunchedEffect(visibleTabs) { observeCircleTabs(visibleTabs, selectedTab) }
    // Keyed on the selected tab: page 1 is fetched only when the tab is not yet marked loaded, so
    // switching back to a loaded tab keeps its posts without refetching.
    LaunchedEffect(selectedTab.value) { if (feedLoaded[selectedTab.value] != true) load(selectedTab.value, 1) }

    // Children draw in order, so the search button, sheets and toast appear above the feed.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // favoriteIds is rebuilt from every tab's posts on each recomposition and is empty for
        // guests, because favorites is then null; the remember calls inside commerceContent keep
        // one shop or group-buy screen instance.
        BubbleCircleFeedView(
            postsOf = { feedPosts[it] },
            hasMoreOf = { feedHasMore[it] == true },
            isLoadingOf = { feedLoading[it] == true },
            loadedOf = { feedLoaded[it] == true },
            onLike = { post -> if (GuestGate.requireLogin()) scope.launch { toggleLike(post, feedPosts, scope, toastJob, toastMessage) } },
            onOpenDetail = { post -> AppNavigator.push(BubbleCircleScreen(postId = post.id)) },
            onOpenComments = { post -> AppNavigator.push(BubbleCircleScreen(postId = post.id, enterCommentsImmediately = true)) },
            onLoadMore = { tab -> load(tab, (feedPage[tab] ?: 1) + 1) },
            onRefresh = { tab -> load(tab, 1) },
            onFavorite = { post -> if (GuestGate.requireLogin()) favorites?.toggle(post) },
            favoriteIds = feedPosts.flatten().filter { favorites?.isFavorited(it.id) == true }.mapTo(HashSet()) { it.id },
            commerceContent = { settled, _ ->
                if (commerceIsShop) remember { ShopHomeScreen(false) }.TabContent(settled)
                else remember { GroupBuyHomeScreen(entrySource = "circle_tab") }.EmbeddedContent(isActive = settled)
            },
            commerceLabel = if (commerceIsShop) "商城" else "团购",
            commerceIsShop = commerceIsShop,
            aiVoicePage = { roleFeed.Content() },
            dramaPage = { settled -> ShortDramaScreen(settled, settings.dramaFreeEpisodes, settings.dramaAdEpisodes) },
            visibleTabs = visibleTabs,
            selectedTab = selectedTab.value,
            onTabSelected = { selectedTab.value = it },
            aiOverlayOpen = aiOverlayOpen.value,
            aiVoiceBottomInset = bottomInset,
            dramaBottomInset = bottomInset,
            textReaderPostId = readerPostId.value,
            onOpenTextReader = { readerPostId.value = it },
            onCloseTextReader = { readerPostId.value = null },
            currentUserId = AccountManager.currentServerUserId,
            isGuest = isGuest,
            onUserClick = { post -> AppNavigator.push(FriendProfileScreen(post.userId)) },
            onGroupClick = { post -> OpenGroupFromPostAction(post, navigator)() },
            onDealClick = { post -> OpenDealFromPostAction(post, navigator)() },
            onFollow = { post -> if (GuestGate.requireLogin()) scope.launch { toggleFollow(post, feedPosts, scope, toastJob, toastMessage) } },
            onShare = { post -> if (GuestGate.requireLogin()) sharePost.value = post },
            onOpenGroupBuyDeal = { dealId, videoId -> AppNavigator.push(GroupBuyDealDetailScreen(dealId, "video", videoId)) },
        )
        // 语聊 / 短剧 tab 自带顶部操作，搜索入口只在帖流 tab 显示
        if (selectedTab.value != TAB_AI_VOICE && selectedTab.value != TAB_DRAMA) {
            // The search button shows only outside the voice and drama tabs; it sits top-right
            // below the status bar with a 36 dp circular tap area.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 8.dp, end = 12.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable {
                        // The search screen receives the drama switch and episode counts from the
                        // same settings snapshot used by the drama tab.
                        AppNavigator.push(
                            UnifiedSearchScreen(
                                dramaEnabled = settings.dramaSwitch,
                                dramaFreeEpisodes = settings.dramaFreeEpisodes,
                                dramaAdEpisodes = settings.dramaAdEpisodes,
                            )
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Iconsax.Outline.SearchNormal1, contentDescription = "搜索", modifier = Modifier.size(22.dp), tint = Color.White)
            }
        }
        // imReady needs the IM service booted and loginStatus() equal to 3; reporting pushes
        // nothing when the post's userId is not numeric.
        sharePost.value?.let { post ->
            CirclePostShareSheet(
                post = post,
                isOwnPost = post.userId == AccountManager.currentServerUserId,
                imReady = OpenIMService.isBooted() && OpenIMService.loginStatus() == 3,
                boostEnabled = settings.circleBoostEnabled,
                bidEnabled = settings.circleBidEnabled,
                shareIcons = settings.circleShareIcons,
                hostScope = scope,
                onDismiss = { sharePost.value = null },
                onBoost = { boostTarget.value = post },
                onBid = { bidTarget.value = post },
                onReport = { post.userId.toLongOrNull()?.let { AppNavigator.push(InformScreen(ReportTarget.User(it))) } },
                onOpenAllTargets = { AppNavigator.push(CirclePostForwardScreen(post)) },
            )
        }
        // The target is cleared before launching, so the sheet closes at once while payment
        // continues in the screen's scope.
        boostTarget.value?.let { post ->
            CircleBoostSheet(settings.circleBoostTiers, onDismiss = { boostTarget.value = null }) { tier, pwd ->
                boostTarget.value = null
                // Launched in the screen scope rather than the sheet's, so the call outlives the
                // dismissed sheet.
                scope.launch { boostPost(post.id, tier, pwd, noPosts, noPosts, scope, toastJob, toastMessage, feedPosts, mutableStateOf<CirclePostItem?>(null), busy) }
            }
        }
        bidTarget.value?.let { post ->
            CircleBidSheet(onDismiss = { bidTarget.value = null }) { slot, hours, pwd ->
                bidTarget.value = null
                scope.launch {
                    // Receives the full feed load state (lists, flags and page map) along with the
                    // chosen slot, hours and password.
                    placeTopBid(post.id, slot, hours, pwd, scope, toastJob, toastMessage, feedPosts, feedLoaded, feedLoading,
                        isGuest, feedHasMore, feedPage, busy)
                }
            }
        }
        // Centred over the whole screen on a translucent black pill for as long as the message is
        // non-null.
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
}
