/*
 * Hosts the app's home as a single Compose screen that layers the message, second-slot, circle and
 * profile tabs inside one Box and switches between them through the shared selectedTab state. It
 * collects login state, cached settings and the group-buy config as flows. These decide which page
 * fills the second slot (shop, group buy or contacts) and whether the circle tab exists. Tabs that
 * were visited stay composed but are shrunk, hidden or pushed underneath, so switching back does
 * not rebuild them. Login-keyed effects load config, badges and prefetching, and the bottom bar
 * writes its measured height into companion state that the content padding reads.
 */
package com.telravo.app.features.home

import com.telravo.app.features.prefetch.PagePrefetchBootstrap
import com.telravo.app.dispatchPendingGroupBuyDeepLink
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.LocalPrettyNumberAnimated
import com.telravo.app.core.ui.guest.GuestLoginPage
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.contacts.ContactsTabContent
import com.telravo.app.features.groupbuy.GroupBuyConfigStore
import com.telravo.app.features.groupbuy.GroupBuyHomeScreen
import com.telravo.app.features.home.conversation.v2.ConversationListScreenV2
import com.telravo.app.features.merchant.MerchantNoticeManager
import com.telravo.app.features.miniprogram.MiniProgramPanelState
import com.telravo.app.features.miniprogram.MiniProgramTabBar
import com.telravo.app.features.notification.NotificationBadgeManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.profile.mine.ProfileScreenModel
import com.telravo.app.features.profile.mine.ProfileTabContent
import com.telravo.app.features.report.ReportTeamManager
import com.telravo.app.features.shop.ShopHomeScreen

/**
 * Voyager screen whose tab, bar and height state lives in the companion object rather than in the
 * composition, so it survives recomposition and is public for other code to read or write.
 */
class HomeScreen : Screen {

    /**
     * Process-wide state shared by every HomeScreen instance; values persist when the screen
     * leaves and re-enters composition.
     */
    companion object {
        /** 当前选中 Tab：0消息 1商城/团购/好友 2圈子 3我的 */
        val selectedTabState: MutableState<Int> = mutableStateOf(0)
        /**
         * When true, both the gesture scrim and the tab bar are skipped, while content padding
         * keeps using the last measured bar height.
         */
        val hideBottomBar: MutableState<Boolean> = mutableStateOf(false)
        val lightNavChrome: MutableState<Boolean> = mutableStateOf(false)
        val pendingCircleTab: MutableState<Int?> = mutableStateOf(null)

        /** 底 tab 栏高度（px） */
        val bottomBarHeightPx: MutableState<Int> = mutableStateOf(0)
    }

    @Composable
    override fun Content() {
        // Delegates to the companion state, so assignments here change the shared value seen by
        // every reader.
        var selectedTab by selectedTabState
        val hideBottom by hideBottomBar
        val loggedIn by AccountManager.loggedInFlow.collectAsState()
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val circleEnabled = settings.circleEnabled
        val mallSwitch = settings.mallSwitch
        val groupBuyConfig by GroupBuyConfigStore.config.collectAsState()
        val groupBuyChannelEnabled = groupBuyConfig.channelEnabled
        // Runs once per composition entry; the login effect below forces a reload after sign-in.
        LaunchedEffect(Unit) {
            GroupBuyConfigStore.ensureLoaded()
        }
        // 互换时团购优先占第二槽位；否则商城优先，团购仅在无商城且无圈子时显示
        val tabOrderSwapped = settings.shopGroupBuySwap && circleEnabled
        // Swapped order (swap on and circle on): shop shows only if the group-buy channel is off
        // and mall is on. Otherwise shop simply follows mallSwitch. Example: mall on, channel on,
        // circle on gives group buy when swapped and shop when not.
        val effectiveShopEnabled = if (tabOrderSwapped) !groupBuyChannelEnabled && mallSwitch else mallSwitch
        // The two flags are never both true: when swapped, shop needs the channel off while group
        // buy needs it on, and when not swapped, group buy needs mall off while shop equals mall.
        // Example: mall off, channel on, circle on, no swap gives neither flag.
        val effectiveGroupBuyEnabled =
            if (tabOrderSwapped) groupBuyChannelEnabled else !mallSwitch && groupBuyChannelEnabled && !circleEnabled
        // 商城、团购都不可用时第二槽位显示好友
        val bothTemporarilyUnavailable = !effectiveShopEnabled && !effectiveGroupBuyEnabled
        // 底栏第二槽位文案
        val secondSlotItem = when {
            // Because the flags are exclusive, the order of these branches does not change the
            // label.
            effectiveShopEnabled -> "商城"
            effectiveGroupBuyEnabled -> "团购"
            else -> "好友"
        }
        // 用户关闭圈子时：若当前在圈子则回落到消息
        LaunchedEffect(circleEnabled) {
            // Keyed on circleEnabled only, so it also runs on first composition and moves a
            // persisted tab 2 back to messages if circle is off.
            if (!circleEnabled && selectedTab == 2) selectedTab = 0
        }
        // 首次进入后保留圈子页，避免切回时重建
        var circleVisitedOnce by remember { mutableStateOf(selectedTab == 2) }
        // Turning circle off clears the flag, so after it is re-enabled the circle page is not
        // composed until it is selected again.
        LaunchedEffect(circleEnabled, selectedTab) {
            if (!circleEnabled) circleVisitedOnce = false
            else if (selectedTab == 2) circleVisitedOnce = true
        }
        // The model exists only while logged in; null selects the guest page for the profile layer
        // below.
        val profileModel: ProfileScreenModel? = if (loggedIn) {
            rememberScreenModel { ProfileScreenModel() }
        } else {
            null
        }
        // Remembered once per composition, so the same shop instance is reused across tab
        // switches.
        val shopScreen = remember { ShopHomeScreen(false) }
        // Unlike the circle flag, this is never reset to false; once set, the shop stays composed
        // for as long as it remains the enabled second-slot page.
        var shopVisitedOnce by remember { mutableStateOf(selectedTab == 1 && effectiveShopEnabled) }
        LaunchedEffect(selectedTab, effectiveShopEnabled) {
            if (selectedTab == 1 && effectiveShopEnabled) shopVisitedOnce = true
        }
        // Same keep-alive pattern as the shop, with its own remembered instance and visited flag.
        val groupBuyScreen = remember { GroupBuyHomeScreen(entrySource = "home_tab") }
        var groupBuyVisitedOnce by remember { mutableStateOf(selectedTab == 1 && effectiveGroupBuyEnabled) }
        LaunchedEffect(selectedTab, effectiveGroupBuyEnabled) {
            if (selectedTab == 1 && effectiveGroupBuyEnabled) groupBuyVisitedOnce = true
        }
        // Pixel height of the tab bar, 0 until the first layout pass reports it through
        // onGloballyPositioned.
        var bottomBarHeight by bottomBarHeightPx
        val bottomBarHeightDp = with(LocalDensity.current) { bottomBarHeight.toDp() }
        val navigationBarHeight = WindowInsets.navigationBars
            .asPaddingValues()
            .calculateBottomPadding()
        // Used both as the bar's vertical offset and subtracted from content padding; e.g. a 56dp
        // bar, a 24dp inset and a 24dp offset leave 56dp of bottom padding.
        val bottomBarOffset = bottomBarOffsetDp(navigationBarHeight)

        // Re-fetches the group-buy config whenever login becomes true, since it may differ per
        // account.
        LaunchedEffect(loggedIn) {
            if (loggedIn) GroupBuyConfigStore.ensureLoaded(force = true)
        }
        // A group-buy link that waited for the login opens once the home shows again, logged in.
        val isTop = LocalIsTopScreen.current
        // Fires again whenever either key changes, so a waiting link is dispatched as soon as both
        // are true.
        LaunchedEffect(loggedIn, isTop) {
            if (loggedIn && isTop) dispatchPendingGroupBuyDeepLink()
        }
        // 登录后读取当前账号的通知角标，并预热互动通知与关注/粉丝首屏数据
        LaunchedEffect(loggedIn) {
            // Called for both login states, while prefetching starts only when logged in.
            initBadgesWhenLoggedIn(loggedIn)
            if (loggedIn) PagePrefetchBootstrap.start()
        }
        // Refreshes on entering the profile tab and again if login changes while it is shown; the
        // null-safe call skips it when logged out.
        LaunchedEffect(selectedTab, loggedIn) {
            if (selectedTab == 3) profileModel?.refresh()
        }

        MaterialTheme {
            // Later children draw above earlier ones, so the profile layer is at the bottom and
            // each following tab covers it, except the circle, which sets its own zIndex.
            Box(modifier = Modifier.fillMaxSize()) {
                // 「我的」常驻底层，其余 Tab 叠加在其上；内容区底部避开底栏
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .padding(bottom = (bottomBarHeightDp + navigationBarHeight - bottomBarOffset).coerceAtLeast(0.dp))
                ) {
                    if (profileModel == null) {
                        GuestLoginPage(
                            "登录后查看个人资料",
                            "登录后可管理资料、收藏、订单与设置",
                        ) {
                            // Guest callback on the profile layer moves to circle when enabled,
                            // otherwise to messages.
                            selectedTab = if (circleEnabled) 2 else 0
                        }
                    } else {
                        // Number animation is turned on only while the profile tab is visible.
                        CompositionLocalProvider(LocalPrettyNumberAnimated provides (selectedTab == 3)) {
                            ProfileTabContent(profileModel, selectedTab == 3)
                        }
                    }
                }

                // 不在「我的」时拦截对底层「我的」的点击
                if (selectedTab != 3) {
                    // Full-size clickable with no ripple and an empty handler; it absorbs taps so
                    // the profile layer underneath does not react while another tab is shown.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {},
                            )
                    )
                }

                // Opaque backdrop that covers the profile layer, because the message list's own
                // container is transparent.
                if (selectedTab == 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppTheme.Colors.BackgroundWhite)
                    )
                }

                // Paints the status-bar area white above the contacts view, which itself sits
                // inside systemBarsPadding.
                if (selectedTab == 1 && bothTemporarilyUnavailable) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
                            .background(Color.White)
                    )
                }

                if (selectedTab == 0) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                        Box(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
                            if (loggedIn) {
                                ConversationListScreenV2().Content()
                            } else {
                                GuestLoginPage(
                                    "登录后查看消息",
                                    "登录后可和好友聊天、接收互动与官方通知",
                                ) {
                                    // Guest callback on messages goes to circle when enabled,
                                    // otherwise to the second slot.
                                    selectedTab = if (circleEnabled) 2 else 1
                                }
                            }
                        }
                    }
                }

                // When not selected, the page is kept at zero size instead of being removed, so
                // its state survives tab switches.
                if (effectiveGroupBuyEnabled && groupBuyVisitedOnce) {
                    Box(
                        modifier = Modifier
                            .then(if (selectedTab == 1) Modifier.fillMaxSize() else Modifier.size(0.dp))
                            .background(Color.White)
                    ) {
                        // The page only sees itself as top screen when the home is top and the
                        // second slot is selected.
                        CompositionLocalProvider(LocalIsTopScreen provides (LocalIsTopScreen.current && selectedTab == 1)) {
                            groupBuyScreen.Content(
                                (bottomBarHeightDp + navigationBarHeight - bottomBarOffset).coerceAtLeast(0.dp),
                                selectedTab == 1,
                            )
                        }
                    }
                }

                if (effectiveShopEnabled && shopVisitedOnce) {
                    Box(
                        modifier = Modifier
                            .then(if (selectedTab == 1) Modifier.fillMaxSize() else Modifier.size(0.dp))
                            .background(Color.White)
                    ) {
                        CompositionLocalProvider(LocalIsTopScreen provides (LocalIsTopScreen.current && selectedTab == 1)) {
                            // Argument order differs from the group-buy page: selection flag
                            // first, then bottom padding.
                            shopScreen.TabContent(
                                selectedTab == 1,
                                (bottomBarHeightDp + navigationBarHeight - bottomBarOffset).coerceAtLeast(0.dp),
                            )
                        }
                    }
                }

                if (selectedTab == 1 && bothTemporarilyUnavailable) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
                            if (loggedIn) {
                                ContactsTabContent()
                            } else {
                                GuestLoginPage(
                                    "登录后查看好友",
                                    "登录后可添加好友、发起聊天、加入群聊",
                                ) {
                                    // Guest callback on contacts goes to circle when enabled,
                                    // otherwise to messages.
                                    selectedTab = if (circleEnabled) 2 else 0
                                }
                            }
                        }
                    }
                }

                // Read outside the circle's provider so the circle receives the home screen's own
                // top-screen value.
                val isTopScreen = LocalIsTopScreen.current
                // 圈子访问过后保持在合成树中；不在圈子时置底、不绘制并拦截触摸
                if (circleEnabled && (selectedTab == 2 || circleVisitedOnce)) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(if (selectedTab == 2) 0f else -2f)
                            .drawWithContent {
                                // Skips drawing while hidden but keeps the page composed and laid
                                // out.
                                if (selectedTab == 2) drawContent()
                            }
                            .background(if (selectedTab == 2) Color.White else Color.Transparent)
                            .then(
                                if (selectedTab == 2) {
                                    Modifier
                                } else {
                                    // Keyed on Unit, this loop consumes every pointer change while
                                    // the circle is hidden; selecting tab 2 swaps in a plain
                                    // Modifier, which removes the handler.
                                    Modifier.pointerInput(Unit) {
                                        awaitPointerEventScope {
                                            while (true) {
                                                awaitPointerEvent().changes.forEach { it.consume() }
                                            }
                                        }
                                    }
                                }
                            )
                    ) {
                        CompositionLocalProvider(LocalIsTopScreen provides (isTopScreen && selectedTab == 2)) {
                            CircleTab()
                        }
                    }
                }

                // The scrim is drawn only when the bar is shown, the profile tab is not selected
                // and the device reports a nonzero navigation inset.
                if (!hideBottom && selectedTab != 3 && navigationBarHeight > 0.dp) {
                    BottomBarGestureScrim(bottomBarIsDark(selectedTab, circleEnabled), navigationBarHeight)
                }

                if (!hideBottom) {
                    Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                        // The bar is aligned to the bottom inside the system-bar padding and then
                        // shifted down by the same offset that the content padding subtracts.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .offset(y = bottomBarOffset)
                                .onGloballyPositioned { coords ->
                                    val height = coords.size.height
                                    // Compares before writing so that layout passes with an
                                    // unchanged height do not write state and trigger extra
                                    // recompositions.
                                    if (height != bottomBarHeight) {
                                        bottomBarHeight = height
                                    }
                                }
                        ) {
                            val miniProgramOpen by MiniProgramPanelState.open
                            // While the mini program panel is open, its tab bar replaces the
                            // normal one, and its callback asks the panel to close.
                            if (miniProgramOpen) {
                                MiniProgramTabBar({ MiniProgramPanelState.requestClose() })
                            } else {
                                val notificationBadge by NotificationBadgeManager.badgeCount.collectAsState()
                                val reportBadge by ReportTeamManager.badgeCount.collectAsState()
                                val payNoticeBadge by PayNoticeManager.badgeCount.collectAsState()
                                val aiRoleBadge by AiRoleConversationManager.badgeCount.collectAsState()
                                val merchantBadge by MerchantNoticeManager.badgeCount.collectAsState()
                                val currentTab = selectedTab
                                val isDark = bottomBarIsDark(selectedTab, circleEnabled)
                                // One combined badge for the bar, summed from the five managers'
                                // counts.
                                val badgeTotal = notificationBadge + reportBadge + payNoticeBadge + aiRoleBadge + merchantBadge
                                // Selecting a tab writes the shared state, and re-tapping tab 0
                                // asks HomeTabReselect for a message-list reselect.
                                BottomTabBar(
                                    currentTab,
                                    { index -> selectedTab = index },
                                    { index ->
                                        // 再次点击消息 Tab
                                        if (index == 0) HomeTabReselect.requestMessageReselect()
                                    },
                                    badgeTotal,
                                    circleEnabled,
                                    secondSlotItem,
                                    isDark,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
