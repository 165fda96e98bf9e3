/*
 * Renders a friend's profile as one LazyColumn: a cover hero, an identity card, a tab strip, then
 * the rows of whichever content tab is active, with a sticky top bar drawn over the list that
 * fades in as the hero scrolls away. FriendProfileScreenModel supplies the profile and
 * relationship flags, and four paged screen models each feed one tab (posts, AI-role works, shop
 * goods, group-buy deals). The visible tabs are rebuilt on every composition from app settings, a
 * service switch, the shop-owner flag and a bound merchant card, and the active tab decides which
 * model is loaded and which one loads more at the list end. The scroll offset divided by the
 * measured hero height gives a 0..1 fraction that the hero (as collapse progress) and the sticky
 * bar (as alpha) share.
 */
package com.telravo.app.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.features.airole.author.AuthorProfileScreenModel
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.chat.ChatDetailScreen
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.groupbuy.GroupBuyMerchantDealsScreenModel
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.airole.components.RoleEmptyWorks
import com.telravo.app.features.profile.userposts.UserPostsScreenModel
import com.telravo.app.features.profile.widgets.rememberCircleFavoriteState
import com.telravo.app.features.profile.widgets.FriendProfileActionBar
import com.telravo.app.features.profile.widgets.FriendProfileHero
import com.telravo.app.features.profile.widgets.FriendProfileIdentityHeader
import com.telravo.app.features.profile.widgets.FriendProfileRemarkSection
import com.telravo.app.features.profile.widgets.FriendProfileTagsSection
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.features.bubblecircle.PostCard
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.profile.widgets.CircleFavoriteState
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.gallery
import io.github.rabehx.iconsax.outline.information
import io.github.rabehx.iconsax.outline.setting2

/**
 * 好友资料页：封面头图、身份卡、备注/标签，以及按配置展示的内容 tab
 * （图文 / 作品 / 商品 / 团购）。
 */
class FriendProfileScreen(
    private val peerUserID: String,
    private val showName: String = "",
    private val faceURL: String = "",
    private val source: FriendSource = FriendSource.SEARCH,
    private val fromApplyNotification: Boolean = false,
    private val fromAddFriendFlow: Boolean = false,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Built once per screen instance by rememberScreenModel. fromAddFriendFlow is not passed
        // in; it is only read by the add-friend check inside the identity card below.
        val screenModel = rememberScreenModel { FriendProfileScreenModel(peerUserID, showName, faceURL, source, fromApplyNotification) }
        val profile by screenModel.profile.collectAsState()
        val profileLoaded by screenModel.profileLoaded.collectAsState()
        val isFollowing by screenModel.isFollowing.collectAsState()
        val isFriend by screenModel.isFriend.collectAsState()
        val isBlocked by screenModel.isBlocked.collectAsState()
        val isAddingFriend by screenModel.isAddingFriend.collectAsState()
        val hasPendingRequest by screenModel.hasPendingRequest.collectAsState()
        val hasSentRequest by screenModel.hasSentRequest.collectAsState()
        // Shared by the hero settings button, the sticky bar settings button and the remark
        // editor. openChat delivers a conversation ID to the callback, which pushes the chat
        // detail screen for this profile. The trailing Unit makes the lambda type () -> Unit
        // whatever openChat returns, so it can be passed where a () -> Unit parameter is expected.
        val openChatDetail = {
            screenModel.openChat { conversationID ->
                navigator.push(ChatDetailScreen(profile.userID, profile.showName, profile.faceURL, conversationID))
            }
            Unit
        }

        // 内容 tab 的可见性取决于系统配置与服务开关。
        val appSettings by AppConfigApi.cachedSettingsFlow.collectAsState()
        // Read from the cached settings flow, so the posts tab appears or disappears as soon as
        // that cache emits new settings.
        val circleEnabled = appSettings.circleEnabled
        // Gates the works tab; it is collected as state, so a change rebuilds availableTabs on the
        // next recomposition.
        val aiRolesEnabled by MineServicesManager.aiRolesEnabled.collectAsState()
        // One list state drives three things: the collapse fraction, the load-more detector, and
        // the scroll run when a tab is selected.
        val listState = rememberLazyListState()

        // 滚动折叠分数：首项滚出后为 1，否则为首项偏移量相对头图高度的比例（0..1）。
        // 头图高度初始按 400dp 估算，由 Hero 测量后回调更新。
        val density = LocalDensity.current
        // Holds the estimate until the hero reports its real height. For example, at density 2.5
        // the start value is 1000 px.
        var headerHeightPx by remember { mutableStateOf(with(density) { 400.dp.roundToPx() }) }
        // derivedStateOf recomposes readers only when the resulting fraction changes, not on every
        // scroll pixel. For example, with a 1000 px header and the hero scrolled 250 px the
        // fraction is 0.25. Once the hero is fully off screen (first visible index 1 or more) it
        // is pinned at 1, and coerceIn keeps it at most 1 even if the offset exceeds the stored
        // height.
        val scrollFraction by remember {
            derivedStateOf {
                if (listState.firstVisibleItemIndex > 0) 1f
                else (listState.firstVisibleItemScrollOffset.toFloat() / headerHeightPx).coerceIn(0f, 1f)
            }
        }
        // Remembered once; it writes through the state delegate, so later calls still see the
        // current height. Zero heights and repeats of the stored value are ignored, which avoids
        // needless state writes and keeps the division in scrollFraction away from zero.
        val onHeaderHeightChanged: (Int) -> Unit = remember { { h -> if (h > 0 && h != headerHeightPx) headerHeightPx = h } }

        // 当前选中的内容 tab；不可用时回落到首个可见 tab。
        var selectedTab by remember { mutableStateOf(FriendProfileTab.POSTS) }
        // Scope tied to this composition; the tab-scroll coroutine launched from it is cancelled
        // when the screen leaves composition.
        val scope = rememberCoroutineScope()

        // 图文 Tab 数据源。
        val postsModel = rememberScreenModel("friend_posts:$peerUserID") { UserPostsScreenModel(peerUserID, autoLoad = false) }
        val posts by postsModel.posts.collectAsState()
        val postsLoading by postsModel.isLoading.collectAsState()
        val postsLoadingMore by postsModel.isLoadingMore.collectAsState()
        val postsHasMore by postsModel.hasMore.collectAsState()
        val postsLoaded by postsModel.loaded.collectAsState()

        // 作品 Tab 数据源：该作者的 AI 角色，两个一行。
        val worksModel = rememberScreenModel("friend_works:$peerUserID") { AuthorProfileScreenModel(peerUserID, autoLoad = false) }
        val roles by worksModel.roles.collectAsState()
        // Recomputed only when the roles list changes. For example, 5 roles give rows of sizes 2,
        // 2 and 1, so the last row may be half full.
        val roleRows = remember(roles) { roles.chunked(WORKS_PER_ROW) }
        val worksLoading by worksModel.isLoading.collectAsState()
        val worksLoadingMore by worksModel.isLoadingMore.collectAsState()
        val worksHasMore by worksModel.hasMore.collectAsState()
        val worksLoaded by worksModel.loaded.collectAsState()

        // 商品 Tab 数据源（好友为店主时展示），两个一行。
        val goodsModel = rememberScreenModel("friend_shop_goods:$peerUserID") { FriendShopGoodsScreenModel(peerUserID, autoLoad = false) }
        val goods by goodsModel.goods.collectAsState()
        // Same two-per-row split as the works grid, with the literal 2 in place of WORKS_PER_ROW.
        val goodsRows = remember(goods) { goods.chunked(2) }
        val goodsLoading by goodsModel.isLoading.collectAsState()
        val goodsLoadingMore by goodsModel.isLoadingMore.collectAsState()
        val goodsHasMore by goodsModel.hasMore.collectAsState()
        val goodsLoaded by goodsModel.loaded.collectAsState()

        // 团购 Tab 数据源（好友绑定商家卡时展示）。
        val merchantCard = profile.merchantCard?.takeIf { it.bound }
        // The merchant ID is part of the key, so when the bound merchant changes a new deals model
        // is built for it instead of reusing the old one.
        val dealsModel = rememberScreenModel("friend_merchant_deals:$peerUserID:${merchantCard?.merchantId.orEmpty()}") {
            GroupBuyMerchantDealsScreenModel(merchantCard?.merchantId.orEmpty(), autoLoad = false)
        }
        val deals by dealsModel.deals.collectAsState()
        val dealsLoading by dealsModel.isLoading.collectAsState()
        val dealsLoadingMore by dealsModel.isLoadingMore.collectAsState()
        val dealsHasMore by dealsModel.hasMore.collectAsState()
        val dealsLoaded by dealsModel.loaded.collectAsState()

        // The order here is the tab strip's left-to-right order and also the fallback order. Each
        // tab needs its own condition, so zero to four tabs can appear.
        val availableTabs = buildList {
            if (circleEnabled) add(FriendProfileTab.POSTS)
            if (aiRolesEnabled) add(FriendProfileTab.WORKS)
            if (profile.isShopOwner) add(FriendProfileTab.GOODS)
            if (merchantCard != null) add(FriendProfileTab.GROUP_BUY)
        }
        // Falls back without overwriting selectedTab. For example, if POSTS is selected but
        // circles are turned off and only WORKS and GOODS remain, WORKS becomes active. If circles
        // come back on, POSTS becomes active again. The result is null only when no tab is
        // available.
        val activeTab = if (selectedTab in availableTabs) selectedTab else availableTabs.firstOrNull()
        val isPosts = activeTab == FriendProfileTab.POSTS
        val isWorks = activeTab == FriendProfileTab.WORKS
        val isGoods = activeTab == FriendProfileTab.GOODS
        val isGroupBuy = activeTab == FriendProfileTab.GROUP_BUY

        // Records the user's choice, then runs ensureItemTwoVisible with the shared list state in
        // a coroutine, so the selection change does not wait on it.
        fun onTabSelected(tab: FriendProfileTab) {
            selectedTab = tab
            scope.launch { ensureItemTwoVisible(listState) }
        }
        // The callback reports favorite count changes back into the posts model by post ID, so
        // post cards show the new count.
        val favoriteState = rememberCircleFavoriteState { postId, count -> postsModel.bumpFavoriteCount(postId, count) }

        // 切换到对应 tab 时加载其数据。
        LaunchedEffect(circleEnabled, aiRolesEnabled, activeTab, merchantCard?.merchantId) {
            // Re-run whenever the enabled flags, the active tab or the merchant ID change. Each
            // is* flag tells the helper which of the four models currently needs its data.
            ensureVisibleModelsLoaded(isPosts, postsModel, isWorks, worksModel, isGoods, goodsModel, isGroupBuy, dealsModel)
        }

        // Runs once per composition entry, so posts are requested even when another tab is active
        // first.
        LaunchedEffect(Unit) {
            postsModel.ensureLoaded()
        }

        // At most one post has its more-menu open at a time. Each post item gets this ID and a
        // setter for it.
        var activePostId by remember { mutableStateOf<String?>(null) }

        // 滚动到列表底部时，为当前 tab 加载更多；读取的是最新的 tab 与分页状态。
        val latestIsPosts by rememberUpdatedState(isPosts)
        // rememberUpdatedState is needed because the collector below is launched once per list
        // state; without it, the collector would keep reading the flags from the first composition
        // and would load the wrong tab after a switch.
        val latestIsWorks by rememberUpdatedState(isWorks)
        val latestIsGoods by rememberUpdatedState(isGoods)
        val latestPostsHasMore by rememberUpdatedState(postsHasMore)
        val latestPostsLoadingMore by rememberUpdatedState(postsLoadingMore)
        val latestWorksHasMore by rememberUpdatedState(worksHasMore)
        val latestWorksLoadingMore by rememberUpdatedState(worksLoadingMore)
        val latestGoodsHasMore by rememberUpdatedState(goodsHasMore)
        val latestGoodsLoadingMore by rememberUpdatedState(goodsLoadingMore)
        val latestIsGroupBuy by rememberUpdatedState(isGroupBuy)
        val latestDealsHasMore by rememberUpdatedState(dealsHasMore)
        val latestDealsLoadingMore by rememberUpdatedState(dealsLoadingMore)
        // snapshotFlow emits only when the boolean changes, so a load is requested when the list
        // reaches the end, not on every frame spent there. Items added by a page move the end
        // further down, so the next request comes when the user scrolls to the new end.
        LaunchedEffect(listState) {
            snapshotFlow {
                val layoutInfo = listState.layoutInfo
                // -1 for an empty viewport keeps the check below false.
                val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // For example, with 12 items and item 11 visible, the list counts as at the
                // bottom. The totalItemsCount > 0 check keeps an empty list from matching.
                layoutInfo.totalItemsCount > 0 && lastVisibleIndex >= layoutInfo.totalItemsCount - 1
            }.collect { atBottom ->
                if (!atBottom) return@collect
                // Only the active tab's model is asked for a page, and only if it reports more
                // pages and is not already loading more. This prevents duplicate page requests.
                if (latestIsPosts && latestPostsHasMore && !latestPostsLoadingMore) postsModel.loadMore()
                if (latestIsWorks && latestWorksHasMore && !latestWorksLoadingMore) worksModel.loadMore()
                if (latestIsGoods && latestGoodsHasMore && !latestGoodsLoadingMore) goodsModel.loadMore()
                if (latestIsGroupBuy && latestDealsHasMore && !latestDealsLoadingMore) dealsModel.loadMore()
            }
        }

        // Opens the post in the circle screen by ID. Used for card taps, comments and image taps.
        fun openPostDetail(postId: String) {
            navigator.push(BubbleCircleScreen(postId))
        }

        MaterialTheme {
            // The two backgrounds paint the plain card color first and the gradient on top of it.
            // Children are stacked, so the sticky bar declared after the list is drawn over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.FriendProfile.cardBg)
                    .background(AppTheme.FriendProfile.diffusionGradient),
                contentAlignment = Alignment.TopStart,
            ) {
                // Item order is fixed: hero (index 0), identity card (1), tab strip (2), then the
                // active tab's rows. TAB_ITEM_INDEX relies on this order.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // 封面头图
                    item(key = "hero") {
                        // Gets the same collapse fraction as the sticky bar and reports its
                        // measured height back through onHeaderHeightChanged. The settings button
                        // only appears once the peer is a friend.
                        FriendProfileHero(
                            profile = profile,
                            onBack = { navigator.pop() },
                            onSettingsClick = openChatDetail,
                            collapseProgress = scrollFraction,
                            showSettings = isFriend,
                            onHeightChanged = onHeaderHeightChanged,
                        )
                    }
                    // 身份卡：上移 14dp 压住头图，顶部圆角
                    item(key = "info_card") {
                        // 资料允许添加，或群内允许加好友，或来自扫码/加好友流程时，可发起添加好友。
                        val isAddFriendEntry = fromAddFriendFlow || source == FriendSource.SCAN
                        // Adding is offered when any one of these holds: the profile allows it,
                        // the peer was opened from a group that allows group adds, or the entry
                        // came from a scan or the add-friend flow. The last case ignores the
                        // profile's own flags.
                        val allowAddFriendAction = profile.allowAddFriend || (source == FriendSource.GROUP && profile.allowGroupAdd) || isAddFriendEntry
                        // offset shifts only where the card is drawn, not its layout slot, so the
                        // card overlaps the hero by 14dp while the items after it keep their
                        // positions.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .offset(y = (-14).dp)
                                .clip(RoundedCornerShape(topStart = AppTheme.FriendProfile.cardTopRadius.dp, topEnd = AppTheme.FriendProfile.cardTopRadius.dp))
                                .background(AppTheme.FriendProfile.cardBg)
                                .padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            FriendProfileIdentityHeader(
                                profile = profile,
                                loaded = profileLoaded,
                            )
                            // The action bar itself chooses which buttons to show from the
                            // relationship flags. Send message opens a ChatScreen, while the
                            // settings and remark paths open ChatDetailScreen.
                            FriendProfileActionBar(
                                isFriend = isFriend,
                                isFollowing = isFollowing,
                                isBlocked = isBlocked,
                                isAddingFriend = isAddingFriend,
                                hasPendingRequest = hasPendingRequest,
                                hasSentRequest = hasSentRequest,
                                allowAddFriend = allowAddFriendAction,
                                allowFollow = profile.allowFollow,
                                loaded = profileLoaded,
                                onSendMessage = {
                                    screenModel.openChat { conversationID ->
                                        navigator.push(
                                            ChatScreen(
                                                conversationID,
                                                userID = profile.userID,
                                                showName = profile.showName,
                                                faceURL = profile.faceURL,
                                                conversationType = 1,
                                            ),
                                        )
                                    }
                                },
                                onToggleFollow = screenModel::toggleFollow,
                                onAddFriend = { screenModel.addFriend() },
                                onRejectFriend = screenModel::rejectFriend,
                                onUnblockFriend = screenModel::unblockFriend,
                            )
                            // Shown only for the two listed risk levels, and never for peer IDs
                            // that start with "official".
                            if (!peerUserID.startsWith("official") && (profile.riskLevel == "中" || profile.riskLevel == "高")) {
                                FriendProfileRiskTip(riskLevel = profile.riskLevel)
                            }
                            FriendProfileTagsSection(tags = profile.tags)
                            // Editing the remark goes through the same chat detail screen as the
                            // settings buttons.
                            FriendProfileRemarkSection(
                                remark = profile.remark,
                                onEditRemark = openChatDetail,
                            )
                        }
                    }
                    // 内容 tab 切换栏
                    item(key = "content_tabs") {
                        // With no tabs at all, this item shows a placeholder and no tab rows
                        // follow, because every is* flag is false.
                        if (availableTabs.isEmpty()) {
                            FriendProfileNoContent()
                        } else {
                            // A single tab shows its content without a strip. activeTab is
                            // non-null on this branch, so the fallback to first only satisfies the
                            // type.
                            if (availableTabs.size > 1) {
                                FriendProfileTabs(
                                    tabs = availableTabs,
                                    selected = activeTab ?: availableTabs.first(),
                                    onSelect = ::onTabSelected,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                )
                            }
                        }
                    }
                    // Each tab shows exactly one of three states: a spinner until the first load
                    // finishes, an empty message, or rows and a footer. The loaded flag keeps the
                    // empty message from flashing before any data arrives.
                    if (isPosts) {
                        if (postsLoading || !postsLoaded) {
                            item(key = "posts_loading") { FriendProfileTabLoading() }
                        } else if (posts.isEmpty()) {
                            item(key = "posts_empty") { FriendProfilePostsEmpty() }
                        } else {
                            // Keys built from post IDs let item state and scroll position follow a
                            // post when pages are added.
                            items(posts, key = { "post_${it.id}" }) { post ->
                                FriendPostItem(
                                    post = post,
                                    favoriteState = favoriteState,
                                    postsModel = postsModel,
                                    activePostId = activePostId,
                                    onActivePostIdChange = { activePostId = it },
                                    onOpenDetail = { openPostDetail(post.id) },
                                )
                            }
                            // Only the posts tab uses LoadMoreFooter. The other tabs show a
                            // spinner row only while more items are loading.
                            item(key = "posts_footer") {
                                LoadMoreFooter(
                                    isLoadingMore = postsLoadingMore,
                                    hasMore = postsHasMore,
                                    isEmpty = posts.isEmpty(),
                                )
                            }
                        }
                    }
                    // Rows are keyed by row index, since each row holds up to two roles.
                    if (isWorks) {
                        if (worksLoading || !worksLoaded) {
                            item(key = "works_loading") { FriendProfileTabLoading() }
                        } else if (roles.isEmpty()) {
                            item(key = "works_empty") { RoleEmptyWorks("TA 还没有发布作品", "去广场看看别人的创作吧") }
                        } else {
                            // An index key means a row keeps its key when its contents change
                            // after the list is re-chunked.
                            itemsIndexed(roleRows, key = { index, _ -> "works_row_$index" }) { _, row ->
                                AiRoleRow(row, navigator)
                            }
                            // Appears below the last row only while the next page is loading.
                            if (worksLoadingMore) {
                                item(key = "works_footer") { FriendProfileTabLoading() }
                            }
                        }
                    }
                    // Goods use the same loading, empty and rows structure as works, with
                    // ShopGoodsRow drawing each pair.
                    if (isGoods) {
                        if (goodsLoading || !goodsLoaded) {
                            item(key = "goods_loading") { FriendProfileTabLoading() }
                        } else if (goods.isEmpty()) {
                            item(key = "goods_empty") { RoleEmptyWorks("TA 的店铺还没有上架商品", "过些天再来看看") }
                        } else {
                            itemsIndexed(goodsRows, key = { index, _ -> "goods_row_$index" }) { _, row ->
                                ShopGoodsRow(row, navigator)
                            }
                            if (goodsLoadingMore) {
                                item(key = "goods_footer") { FriendProfileTabLoading() }
                            }
                        }
                    }
                    // This branch is reachable only when a bound merchant card exists, because the
                    // tab is listed only then.
                    if (isGroupBuy) {
                        if (dealsLoading || !dealsLoaded) {
                            item(key = "groupbuy_loading") { FriendProfileTabLoading() }
                        } else if (deals.isEmpty()) {
                            item(key = "groupbuy_empty") { RoleEmptyWorks("TA 还没有上架团购套餐", "商家上新后会显示在这里") }
                        } else {
                            // Chunking runs on each recomposition. Each row's key comes from the
                            // first deal ID in that row.
                            items(deals.chunked(2), key = { row -> "gb_row_${row.first().dealId}" }) { row ->
                                GroupBuyDealRow(row, navigator)
                            }
                            // Opens the full deals screen for the bound merchant. The let skips
                            // navigation if the card is null.
                            item(key = "groupbuy_all") { Text("查看全部套餐", color = Color(0xFF6B7280), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clickable { merchantCard?.let { navigator.push(com.telravo.app.features.groupbuy.GroupBuyMerchantDealsScreen(it.merchantId, it.merchantName)) } }.padding(16.dp)) }
                            // Same load-more spinner as the works and goods tabs.
                            if (dealsLoadingMore) {
                                item(key = "groupbuy_footer") { FriendProfileTabLoading() }
                            }
                        }
                    }
                }
                // 滚动吸顶栏：随滚动折叠分数显现
                FriendProfileStickyTopBar(
                    alpha = scrollFraction,
                    profile = profile,
                    onBack = { navigator.pop() },
                    onSettingsClick = openChatDetail,
                    modifier = Modifier
                        .align(Alignment.TopCenter),
                    showSettings = isFriend,
                )
            }
        }
    }
}

/**
 * The index of the content_tabs item in the LazyColumn, after hero (0) and info_card (1). Changing
 * the item order above would move it.
 */
internal const val TAB_ITEM_INDEX = 2

/**
 * Number of role cards per row in the works grid.
 */
private const val WORKS_PER_ROW = 2

// ── 顶部 Tab 切换条 ──
@Composable
private fun FriendProfileTabs(
    tabs: List<FriendProfileTab>,
    selected: FriendProfileTab,
    onSelect: (FriendProfileTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every tab gets weight 1f, so two tabs split the width in half and four split it in quarters.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppTheme.FriendProfile.cardBg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The interaction source is remembered per tab position inside the loop. indication = null
        // removes the ripple, and tapping the already selected tab does nothing, so onSelect, and
        // with it the list scroll, runs only on a real change.
        tabs.forEach { tab ->
            val isSelected = tab == selected
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { if (!isSelected) onSelect(tab) }
                    .padding(top = 12.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tab.title,
                    color = if (isSelected) Color(0xFF111827) else Color(0xFF9CA3AF),
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                )
                // The underline box is always laid out and only turns transparent when the tab is
                // not selected, so the text does not shift when selection changes.
                Spacer(modifier = Modifier.height(5.dp))
                // 选中下划线
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(if (isSelected) Color(0xFFE92817) else Color.Transparent),
                )
            }
        }
    }
}

// ── 空 / 加载 / 未获取内容 ──
@Composable
internal fun FriendProfileTabLoading() {
    // Used both as the first-load placeholder and as the load-more footer for works, goods and
    // deals.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = Color(0xFFE92817),
            strokeWidth = 2.dp,
        )
    }
}

@Composable
internal fun FriendProfilePostsEmpty() {
    // Shown on the posts tab when loading finished with no posts. The text covers both an empty
    // feed and restricted visibility.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Iconsax.Outline.gallery,
            contentDescription = null,
            tint = Color(0xFFD1D5DB),
            modifier = Modifier.size(40.dp),
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "你暂时看不到 TA 的动态",
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "TA 可能还没发布，或设置了可见范围",
            color = Color(0xFFC4C8D0),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun FriendProfileNoContent() {
    // Shown in place of the tab strip when no content tab is available.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "暂无内容",
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// ── 作品卡片：复用 PostCard（含更多菜单）──
@Composable
internal fun FriendProfilePostCard(
    post: CirclePostItem,
    favoriteState: CircleFavoriteState,
    moreMenuOpen: Boolean,
    onToggleMoreMenu: () -> Unit,
    onDismissMoreMenu: () -> Unit,
    onOpenDetail: () -> Unit,
    onLike: () -> Unit,
    onShare: () -> Unit,
    onReport: () -> Unit,
    onGroupClick: () -> Unit,
    onDealClick: () -> Unit,
) {
    // The liked state comes from the shared favorite state, keyed by post ID.
    val liked = favoriteState.isFavorited(post.id)
    // Comment taps and post taps both open the detail screen. Image taps open it only for IMAGE
    // posts; for other types null is passed.
    PostCard(
        item = post,
        onLike = onLike,
        onComment = onOpenDetail,
        onFavorite = { favoriteState.toggle(post) },
        onShare = onShare,
        isLiked = liked,
        onPostClick = onOpenDetail,
        onImageClick = if (post.displayType() == PostType.IMAGE) {
            { _: Int -> onOpenDetail() }
        } else null,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        showMoreMenu = moreMenuOpen,
        onMoreClick = onToggleMoreMenu,
        onDismissMoreMenu = onDismissMoreMenu,
        onReportClick = onReport,
        onGroupClick = onGroupClick,
        onDealClick = onDealClick,
    )
}

// 风险提示条
@Composable
private fun FriendProfileRiskTip(riskLevel: String) {
    // Any level other than the high value falls back to the medium styling and text.
    val isHigh = riskLevel == "高"
    val bg = if (isHigh) Color(0xFFFFF0F0) else Color(0xFFFFF8E1)
    val iconTint = if (isHigh) Color(0xFFE53935) else Color(0xFFF59E0B)
    val textColor = if (isHigh) Color(0xFFC62828) else Color(0xFFB45309)
    val text = if (isHigh) "该账号被多人举报，请注意核实身份" else "该账号存在安全风险，请注意核实身份"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.information,
            contentDescription = "风险提示",
            tint = iconTint,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The warning is kept to one line and cut off with an ellipsis.
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── 吸顶顶部栏：动态背景透明度平滑过渡 ──
@Composable
private fun FriendProfileStickyTopBar(
    alpha: Float,
    profile: FriendProfileUI,
    onBack: () -> Unit,
    onSettingsClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    showSettings: Boolean = true,
) {
    // 完全不透明后才响应点击
    val interactionEnabled = alpha >= 0.99f
    // Fades the button circles out as the bar fades in: at alpha 0 the circle fill is 0.15 opaque,
    // at 0.5 it is 0.075, and at 1 it is fully clear.
    val circleBgAlpha = (1f - alpha) * 0.15f

    // The bar's white fill uses the scroll fraction as its alpha. Until interactionEnabled is true
    // it adds no click handlers, so taps pass through to the hero's own buttons under it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = alpha))
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 返回按钮：透明时为白色，滚动后渐变为深色
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = circleBgAlpha))
                    .then(if (interactionEnabled) Modifier.clickable { onBack() } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // 深色随 alpha 渐变
                val iconColor =
                    if (alpha > 0.5f) Color(0xFF1F2937).copy(
                        alpha = (alpha - 0.5f) * 2f,
                    ) else Color.White.copy(alpha = 1f - alpha)
                // Worked tint values: at alpha 0.75 the icon is dark at 0.5 opacity; at 0.3 it is
                // white at 0.7 opacity, and the box's own alpha then scales it again.
                Icon(
                    imageVector = Iconsax.Outline.arrowLeft,
                    contentDescription = "返回",
                    tint = iconColor,
                    modifier = Modifier.size(20.dp),
                )
            }

            // 滚动后显示：圆形小头像
            Box(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(32.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(Color(0xFFE5E7EB)),
                contentAlignment = Alignment.TopStart,
            ) {
                // A blank face URL leaves only the grey circle, without starting an image load.
                if (profile.faceURL.isNotBlank()) {
                    AsyncImage(
                        model = profile.faceURL,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                    )
                }
            }

            // 滚动后显示：VIP 昵称
            VipNicknameText(
                text = profile.showName,
                isVip = profile.isVip,
                vipType = profile.vipLevel,
                isPrettyNumber = profile.isPrettyNumber,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp)
                    .alpha(alpha),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )

            // 设置按钮
            if (showSettings) {
                // Shown only for friends, matching the hero. Like the back button, it becomes
                // clickable only when alpha reaches 0.99.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .alpha(alpha)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = circleBgAlpha))
                        .then(if (interactionEnabled) Modifier.clickable { onSettingsClick() } else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // Same white-to-dark switch as the back icon, crossing over at alpha 0.5.
                    val settingsIconColor =
                        if (alpha > 0.5f) Color(0xFF1F2937).copy(
                            alpha = (alpha - 0.5f) * 2f,
                        ) else Color.White.copy(alpha = 1f - alpha)
                    Icon(
                        imageVector = Iconsax.Outline.setting2,
                        contentDescription = "设置",
                        tint = settingsIconColor,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        // 底部分割线
        if (alpha > 0.95f) {
            // The divider appears only once the bar is almost fully opaque, so it does not show
            // over the hero.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color(0xFFF3F4F6)),
            )
        }
    }
}
