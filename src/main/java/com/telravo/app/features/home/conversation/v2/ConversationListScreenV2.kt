/*
 * Builds the message tab: a Compose screen that collects state from a Voyager screen model and
 * from many singleton badge and notice managers, then merges real conversations, fixed
 * notification entries, official service entries and AI role conversations into one sorted list.
 * That list is drawn in a LazyColumn inside a pull-down host, which can reveal the mini program
 * panel only while the list sits at its very top. Scroll state drives paging, the jumps back to
 * the top and the reset of a user-scrolled flag. Local popup flags feed back interceptors and a
 * shared panel state, and the push scene "list" is claimed only while this screen is on top and
 * the app is in the foreground. Companion helpers mark an official service read before opening it,
 * and the top-level suspend functions move, settle or reset a row's swipe offset within its menu
 * width.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.notification.PushSceneTracker
import com.telravo.app.core.theme.appTypography
import com.telravo.app.core.ui.PullDownPanelHost
import com.telravo.app.core.util.BackInterceptor
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.group.CreateGroupScreen
import com.telravo.app.features.home.HomeTabReselect
import com.telravo.app.features.home.conversation.ConversationListScreenModel
import com.telravo.app.features.home.conversation.widgets.AddMenuPopup
import com.telravo.app.features.home.conversation.widgets.NotificationBanner
import com.telravo.app.features.merchant.MerchantIdentityManager
import com.telravo.app.features.merchant.MerchantNoticeManager
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.miniprogram.MiniProgramPanel
import com.telravo.app.features.miniprogram.MiniProgramPanelState
import com.telravo.app.features.notification.NotificationBadgeManager
import com.telravo.app.features.notification.SystemBroadcastListScreen
import com.telravo.app.features.notification.formatRelativeTime
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.paynotice.PayNoticeScreen
import com.telravo.app.features.profile.account.AccountSwitchScreen
import com.telravo.app.features.report.ReportTeamManager
import com.telravo.app.features.report.ReportTeamScreen
import com.telravo.app.features.search.SearchScreen
import com.telravo.app.features.shopnotice.ShopNoticeManager
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.filled.Gift
import io.github.rabehx.iconsax.filled.Message
import io.github.rabehx.iconsax.filled.Notification
import io.github.rabehx.iconsax.filled.SecuritySafe
import io.github.rabehx.iconsax.filled.UserAdd
import io.github.rabehx.iconsax.outline.Shop
import io.github.rabehx.iconsax.outline.ShoppingBag
import io.github.rabehx.iconsax.outline.Wallet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * V2 消息列表：会话、固定入口、官方服务与 AI 角色会话合并成一个列表，
 * 小程序面板由 PullDownPanelHost 下拉承载。
 */
class ConversationListScreenV2 : Screen {

    @Suppress("CognitiveComplexMethod")
    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model for this screen across recompositions, so the
        // state flows collected below all come from the same instance.
        val screenModel = rememberScreenModel { ConversationListScreenModel() }
        // Settings are used only further down, to resolve the header's search and add icon URLs.
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val conversations by screenModel.conversations.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isRefreshing by screenModel.isRefreshing.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val showNotificationBanner by screenModel.showNotificationBanner.collectAsState()
        val selfFaceUrl by screenModel.selfFaceUrl.collectAsState()
        val selfUserName by screenModel.selfUserName.collectAsState()
        val onlineStatus by screenModel.onlineStatus.collectAsState()
        val isInitialLoading by screenModel.isInitialLoading.collectAsState()
        val selfIsVip by screenModel.selfIsVip.collectAsState()
        val selfVipLevel by screenModel.selfVipLevel.collectAsState()
        val selfPrettyNumber by screenModel.selfPrettyNumber.collectAsState()

        // 草稿单例先热身，再订阅 drafts
        ChatDraftStore.warmUp()
        // Drafts are passed to every row, so each conversation row can look up its own draft.
        val drafts by ChatDraftStore.drafts.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()
        // Reading this delegated state recomposes the screen when the tab bar signals a second tap
        // on the message tab; the scroll it triggers is handled after the entries are built.
        val pendingMessageReselect by HomeTabReselect.pendingMessageReselect
        val coroutineScope = rememberCoroutineScope()

        // ── 弹层状态 ──
        var showAddMenu by remember { mutableStateOf(false) }
        var miniProgramOpen by remember { mutableStateOf(false) }
        // This effect mirrors the local open flag into the shared panel state on every change,
        // including the initial false, so code outside this screen sees the panel's real state.
        LaunchedEffect(miniProgramOpen) { MiniProgramPanelState.setOpen(miniProgramOpen) }
        val requestClosePanel by MiniProgramPanelState.closeRequested
        // Only a true request acts: it clears the local flag, and the effect above then pushes
        // that close into the shared state too.
        LaunchedEffect(requestClosePanel) { if (requestClosePanel) miniProgramOpen = false }
        // The shared open flag is cleared when the list leaves composition with the panel open.
        DisposableEffect(Unit) { ClosePanelOnDispose() }

        // The keyed effect below has an empty onDispose, so releasing the "list" scene when the
        // screen leaves composition depends on this effect.
        DisposableEffect(Unit) {
            onDispose { PushSceneTracker.release("list") }
        }

        // 仅当本页在栈顶且应用在前台时占用 "list" 推送场景
        val isTopScreen = LocalIsTopScreen.current
        val foreground = PushSceneTracker.foreground.value
        // The effect re-runs whenever either key changes, so claim and release stay in step with
        // both conditions; for example, going to the background while on top releases the scene.
        DisposableEffect(isTopScreen, foreground) {
            if (isTopScreen && foreground) {
                PushSceneTracker.claim("list")
            } else {
                PushSceneTracker.release("list")
            }
            onDispose { }
        }

        // Each interceptor is active only while its flag is true, so back first closes the add
        // menu or the panel before it can leave the screen.
        BackInterceptor(showAddMenu, "conv_add_menu") { showAddMenu = false }
        BackInterceptor(miniProgramOpen, "merchant_panel") { miniProgramOpen = false }

        // The effect is keyed on the two loading flags, so it jumps to the first item once both
        // end with a non-empty list. A change to the conversations alone does not trigger it.
        LaunchedEffect(isInitialLoading, isRefreshing) {
            if (!isInitialLoading && !isRefreshing && conversations.isNotEmpty()) {
                listState.scrollToItem(0)
            }
        }

        // 用户是否手动滚动过列表，回到顶部后复位
        var userScrolled by remember { mutableStateOf(false) }
        // Any scroll in progress marks the list as scrolled by the user; the flag is never cleared
        // here, only set.
        LaunchedEffect(listState) {
            snapshotFlow { listState.isScrollInProgress }
                .collect { if (it) userScrolled = true }
        }
        // The effect relaunches each time userScrolled flips. While the flag is true it suspends
        // until the list is back at index 0 with a zero offset, then clears the flag.
        LaunchedEffect(listState, userScrolled) {
            if (userScrolled) {
                // first { it } suspends until the condition turns true, so the reset waits for a
                // real return to the top rather than firing on the first emission.
                snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
                    .first { it }
                userScrolled = false
            }
        }

        // 滚动到距末尾 3 项以内时加载更多
        val shouldLoadMore by remember {
            // derivedStateOf tracks the layout info and the delegated hasMore, isLoading and
            // conversations states read inside it, and it notifies only when the boolean result
            // flips. Example: with 20 items in total (including the trailing spacer) and the last
            // visible index at 17, 17 >= 20 - 3 holds, so a page is requested if more are
            // available and none is loading.
            derivedStateOf {
                // With nothing laid out the index falls back to -1, which can pass the threshold
                // on a tiny list; the conversations.isNotEmpty check then keeps an empty list from
                // paging.
                val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3 &&
                    hasMore && !isLoading && conversations.isNotEmpty()
            }
        }
        // Keying on the boolean means loadMore is called once per false-to-true transition, not on
        // every layout pass while near the end.
        LaunchedEffect(shouldLoadMore) {
            if (shouldLoadMore) screenModel.loadMore()
        }

        MaterialTheme(typography = appTypography()) {
            Box(modifier = Modifier.fillMaxSize()) {
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // These badge, time and record states are the inputs for the fixed and
                    // official entries; each one is also a key of the entries computation below.
                    val followerBadgeCount by NotificationBadgeManager.followerBadgeCount.collectAsState()
                    val interactionBadgeCount by NotificationBadgeManager.interactionBadgeCount.collectAsState()
                    val giftBadgeCount by NotificationBadgeManager.giftBadgeCount.collectAsState()
                    val followerLatestTime by NotificationBadgeManager.followerLatestTime.collectAsState()
                    val interactionLatestTime by NotificationBadgeManager.interactionLatestTime.collectAsState()
                    val interactionLatestSummary by NotificationBadgeManager.interactionLatestSummary.collectAsState()
                    val giftLatestTime by NotificationBadgeManager.giftLatestTime.collectAsState()
                    val newsBadgeCount by NotificationBadgeManager.newsBadgeCount.collectAsState()
                    val newsLatestTime by NotificationBadgeManager.newsLatestTime.collectAsState()
                    val reportBadgeCount by ReportTeamManager.badgeCount.collectAsState()
                    val reportLatestTime by ReportTeamManager.latestTime.collectAsState()
                    val reportRecords by ReportTeamManager.records.collectAsState()
                    val payBadgeCount by PayNoticeManager.badgeCount.collectAsState()
                    val payLatestTime by PayNoticeManager.latestTime.collectAsState()
                    val payRecords by PayNoticeManager.records.collectAsState()
                    val merchantNoticeVisible by MerchantIdentityManager.merchantNoticeVisible.collectAsState()
                    val merchantBadgeCount by MerchantNoticeManager.badgeCount.collectAsState()
                    val merchantLatestTime by MerchantNoticeManager.latestTime.collectAsState()
                    val shopBadgeCount by ShopNoticeManager.badgeCount.collectAsState()
                    val shopLatestTime by ShopNoticeManager.latestTime.collectAsState()
                    val aiRoleConversations by AiRoleConversationManager.conversations.collectAsState()
                    val walletEnabled by MineServicesManager.walletEnabled.collectAsState()
                    val fixedPinnedKeys by screenModel.fixedPinnedKeys.collectAsState()
                    val officialPinnedKeys by screenModel.officialPinnedKeys.collectAsState()
                    val officialHiddenKeys by screenModel.officialHiddenKeys.collectAsState()
                    // Holds the stable key of the row whose swipe menu is shown, or null for none.
                    // It is passed to every row so that opening one row can change what the others
                    // see.
                    var revealedKey by remember { mutableStateOf<String?>(null) }

                    // The merged list is rebuilt only when one of these keys changes; every input
                    // named in the key list is read inside the block.
                    val entries = remember(
                        conversations, followerBadgeCount, interactionBadgeCount, giftBadgeCount,
                        followerLatestTime, interactionLatestTime, interactionLatestSummary, giftLatestTime,
                        fixedPinnedKeys, newsBadgeCount, newsLatestTime, reportBadgeCount,
                        reportLatestTime, reportRecords, payBadgeCount, payLatestTime,
                        payRecords, walletEnabled, officialPinnedKeys, officialHiddenKeys,
                        aiRoleConversations, merchantNoticeVisible, merchantBadgeCount, merchantLatestTime,
                        shopBadgeCount, shopLatestTime,
                    ) {
                        // With unread interactions, the summary (or a count text if the summary is
                        // blank) and the relative time are joined with " · "; blank parts are
                        // filtered out first, so an empty time leaves no stray separator.
                        val interactionSubtitle = if (interactionBadgeCount > 0) {
                            listOf(
                                interactionLatestSummary.ifBlank { "$interactionBadgeCount 条新互动消息" },
                                formatRelativeTime(interactionLatestTime),
                            ).filter { it.isNotBlank() }.joinToString(" · ")
                        } else {
                            "查看点赞、评论等互动消息"
                        }
                        // listOfNotNull drops the gift and merchant entries when they are switched
                        // off, so the fixed group holds three to five entries.
                        val fixedEntries = listOfNotNull(
                            ListEntry.Fixed(
                                "fixed_new_fans",
                                Iconsax.Filled.UserAdd,
                                Color(0xFF3B82F6),
                                Color(0xFFEFF6FF),
                                "新增粉丝",
                                if (followerBadgeCount > 0) "$followerBadgeCount 位新粉丝" else "暂无新增粉丝",
                                followerBadgeCount,
                                followerLatestTime,
                                FixedKind.FOLLOWER,
                                "fixed_new_fans" in fixedPinnedKeys,
                            ),
                            ListEntry.Fixed(
                                "fixed_interaction",
                                Iconsax.Filled.Message,
                                Color(0xFF10B981),
                                Color(0xFFECFDF5),
                                "互动通知",
                                interactionSubtitle,
                                interactionBadgeCount,
                                interactionLatestTime,
                                FixedKind.INTERACTION,
                                "fixed_interaction" in fixedPinnedKeys,
                            ),
                            if (AppConfigApi.cachedSystemSettings.giftSwitch) {
                                ListEntry.Fixed(
                                    "fixed_gift",
                                    Iconsax.Filled.Gift,
                                    Color(0xFFF59E0B),
                                    Color(0xFFFFFBEB),
                                    "礼物",
                                    if (giftBadgeCount > 0) "$giftBadgeCount 条新礼物通知" else "查看礼物流水",
                                    giftBadgeCount,
                                    giftLatestTime,
                                    FixedKind.GIFT,
                                )
                            } else {
                                null
                            },
                            if (merchantNoticeVisible) {
                                ListEntry.Fixed(
                                    "fixed_merchant_notice",
                                    Iconsax.Outline.Shop,
                                    Color(0xFFF59E0B),
                                    Color(0xFFFFFBEB),
                                    "商家通知",
                                    if (merchantBadgeCount > 0) "$merchantBadgeCount 条新消息" else "查看店铺相关通知",
                                    merchantBadgeCount,
                                    merchantLatestTime,
                                    FixedKind.MERCHANT_NOTICE,
                                    "fixed_merchant_notice" in fixedPinnedKeys,
                                )
                            } else {
                                null
                            },
                            ListEntry.Fixed(
                                "fixed_shop_notice",
                                Iconsax.Outline.ShoppingBag,
                                Color(0xFFF43F5E),
                                Color(0xFFFFF1F2),
                                "订单通知",
                                if (shopBadgeCount > 0) "$shopBadgeCount 条新消息" else "查看发货、售后等通知",
                                shopBadgeCount,
                                shopLatestTime,
                                FixedKind.SHOP_NOTICE,
                                "fixed_shop_notice" in fixedPinnedKeys,
                            ),
                        )

                        // Official entries use their own hidden and pinned key sets, separate from
                        // fixedPinnedKeys, so hiding applies only to the news, report team and pay
                        // team entries.
                        val newsEntry = if ("fixed_news" !in officialHiddenKeys) {
                            ListEntry.Fixed(
                                "fixed_news",
                                Iconsax.Filled.Notification,
                                Color(0xFF8B5CF6),
                                Color(0xFFF5F3FF),
                                "示例公告",
                                if (newsBadgeCount > 0) "$newsBadgeCount 条新公告" else "查看示例公告",
                                newsBadgeCount,
                                newsLatestTime,
                                FixedKind.NEWS,
                                "fixed_news" in officialPinnedKeys,
                            )
                        } else {
                            null
                        }
                        val reportTeamEntry = if ("fixed_report_team" !in officialHiddenKeys) {
                            // When records exist, the subtitle is the manager's latest preview; if
                            // there are no records, or the preview is null, it falls back to the
                            // unread count text or, at zero, the default hint.
                            ListEntry.Fixed(
                                "fixed_report_team",
                                Iconsax.Filled.SecuritySafe,
                                Color(0xFF0EA5E9),
                                Color(0xFFE0F2FE),
                                "示例团队",
                                reportRecords.firstOrNull()?.let { ReportTeamManager.latestPreview() }
                                    ?: if (reportBadgeCount > 0) {
                                        "$reportBadgeCount 条新消息"
                                    } else {
                                        "举报群聊或用户后查看审核进度"
                                    },
                                reportBadgeCount,
                                reportLatestTime,
                                FixedKind.REPORT_TEAM,
                                "fixed_report_team" in officialPinnedKeys,
                            )
                        } else {
                            null
                        }
                        // The pay entry needs the wallet switch on as well as not being hidden.
                        val payTeamEntry = if (walletEnabled && "fixed_pay_team" !in officialHiddenKeys) {
                            ListEntry.Fixed(
                                "fixed_pay_team",
                                Iconsax.Outline.Wallet,
                                Color(0xFF07C160),
                                Color(0xFFEFFAF1),
                                "示例支付",
                                payRecords.firstOrNull()?.let { PayNoticeManager.latestPreview() }
                                    ?: if (payBadgeCount > 0) {
                                        "$payBadgeCount 条新交易通知"
                                    } else {
                                        "查看交易流水通知"
                                    },
                                payBadgeCount,
                                payLatestTime,
                                FixedKind.PAY_TEAM,
                                "fixed_pay_team" in officialPinnedKeys,
                            )
                        } else {
                            null
                        }
                        // The official entries keep the order news, report team, pay team, which
                        // matters for ties in the stable sort below.
                        val officialEntries = listOfNotNull(newsEntry, reportTeamEntry, payTeamEntry)
                        val realEntries = conversations.map { ListEntry.Real(it) }
                        val aiRoleEntries = aiRoleConversations.map { ListEntry.AiRole(it) }

                        // 互动通知有未读时固定在最顶部，否则参与排序
                        val interactionEntry = fixedEntries.firstOrNull { it.kind == FixedKind.INTERACTION }
                        // An interaction entry with more than zero unread is taken out of sorting.
                        // At zero it competes by pin and time like any other entry.
                        val pinInteraction = (interactionEntry?.unreadCount ?: 0) > 0
                        val otherFixedEntries = fixedEntries.filterNot { it.kind == FixedKind.INTERACTION }
                        // sortedWith is stable: pinned entries come first, then newer sortTime.
                        // Equal keys keep the concatenation order of real, other fixed, official,
                        // AI role and then interaction entries, so a conversation and a fixed
                        // entry with the same time keep the conversation first.
                        val sorted = (realEntries + otherFixedEntries + officialEntries + aiRoleEntries +
                            listOfNotNull(interactionEntry.takeIf { !pinInteraction }))
                            .sortedWith(
                                compareByDescending<ListEntry> { it.isPinned }.thenByDescending { it.sortTime },
                            )
                        // The unread interaction entry is placed above everything, including
                        // pinned entries.
                        if (pinInteraction && interactionEntry != null) listOf(interactionEntry) + sorted else sorted
                    }

                    // 底部 Tab 二次点击当前会话 Tab：滚动列表到顶部
                    LaunchedEffect(pendingMessageReselect, entries) {
                        // The scroll runs on the screen scope rather than in this effect, so a
                        // change to entries that restarts the effect does not cancel an animation
                        // already under way. userScrolled is cleared at once instead of waiting
                        // for the top-watch effect.
                        if (pendingMessageReselect && entries.isNotEmpty()) {
                            coroutineScope.launch { listState.animateScrollToItem(0) }
                            userScrolled = false
                        }
                    }

                    // The effect fires when the head of the list changes to a new key; it snaps
                    // back to index 0 only when the list already shows the first item, so a user
                    // reading further down is not moved.
                    val firstKey = entries.firstOrNull()?.stableKey
                    LaunchedEffect(firstKey) {
                        if (firstKey != null && entries.isNotEmpty() && listState.firstVisibleItemIndex == 0) {
                            listState.scrollToItem(0)
                        }
                    }

                    // The screen model receives the three official unread counts together with the
                    // hidden keys whenever any of them changes.
                    LaunchedEffect(newsBadgeCount, reportBadgeCount, payBadgeCount, officialHiddenKeys) {
                        screenModel.updateOfficialUnread(
                            newsBadgeCount,
                            reportBadgeCount,
                            payBadgeCount,
                            officialHiddenKeys,
                        )
                    }

                    // 列表位于顶部时才允许下拉打开小程序面板
                    PullDownPanelHost(
                        miniProgramOpen,
                        { miniProgramOpen = it },
                        maxHeight,
                        120.dp,
                        { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 },
                        Modifier.fillMaxSize(),
                        {
                            // The panel receives merchant visibility and the open flag, and its
                            // close callback clears the same local flag the host controls.
                            MiniProgramPanel(merchantNoticeVisible, miniProgramOpen, { miniProgramOpen = false })
                        },
                    ) {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // The header shows one busy indicator for any of initial load, refresh
                            // or paging. Account switching goes through AppNavigator, while search
                            // and the add menu use the local navigator and state.
                            ConversationHeaderV2(
                                selfFaceUrl,
                                selfUserName,
                                onlineStatus,
                                isInitialLoading || isRefreshing || isLoading,
                                selfIsVip,
                                selfVipLevel,
                                selfPrettyNumber,
                                { AppNavigator.push(AccountSwitchScreen()) },
                                { navigator.push(SearchScreen(true)) },
                                { showAddMenu = true },
                                messageIconUrl(settings.messageIcons.search),
                                messageIconUrl(settings.messageIcons.add),
                            )

                            // The banner's settings and dismiss actions go straight to the screen
                            // model; hiding it is driven by showNotificationBanner.
                            if (showNotificationBanner) {
                                NotificationBanner(
                                    screenModel::openNotificationSettings,
                                    screenModel::dismissNotificationBanner,
                                )
                            }

                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                state = listState,
                            ) {
                                // An empty entry list renders no items at all, not even the bottom
                                // spacer.
                                if (entries.isNotEmpty()) {
                                    // stableKey keys each row, so per-row state such as a swipe
                                    // offset follows its entry when the list is re-sorted; two
                                    // entries with the same key would make LazyColumn throw.
                                    items(entries, key = { it.stableKey }) { entry ->
                                        ConversationEntryItem(
                                            entry = entry,
                                            drafts = drafts,
                                            revealedKey = revealedKey,
                                            onRevealedKeyChange = { revealedKey = it },
                                            screenModel = screenModel,
                                            navigator = navigator,
                                            onOpenOfficialService = { openOfficialService(it) },
                                        )
                                    }
                                    // The spacer adds the navigation bar inset below the last row.
                                    // It also counts in totalItemsCount, which the load-more
                                    // threshold uses.
                                    item {
                                        Spacer(modifier = Modifier.navigationBarsPadding())
                                    }
                                }
                            }
                        }
                    }
                }

                // The popup sits in the outer Box after the panel host, so it draws above the
                // list. The QR action runs on the screen's coroutine scope, which is cancelled
                // when the screen leaves composition.
                AddMenuPopup(
                    showAddMenu,
                    { showAddMenu = false },
                    { navigator.push(CreateGroupScreen()) },
                    { navigator.push(SearchScreen()) },
                    { coroutineScope.launch { OpenQrScanAction().invoke() } },
                )
            }
        }
    }

    companion object {
        /** 行侧滑菜单：同一时间只开一行，null 表示全部收起 */
        fun setOpenRowKey(openRowKey: MutableState<String?>, key: String?) {
            // Setting a new key replaces the previously open row, which enforces one open row at a
            // time; passing null closes all of them.
            openRowKey.value = key
        }

        fun markOfficialServiceRead(kind: FixedKind) {
            // Only news, report team and pay team have a read action; every other kind falls
            // through to a no-op.
            when (kind) {
                FixedKind.NEWS -> NotificationBadgeManager.clearNewsBadge()
                FixedKind.REPORT_TEAM -> ReportTeamManager.markRead()
                FixedKind.PAY_TEAM -> PayNoticeManager.markRead()
                else -> Unit
            }
        }

        fun openOfficialService(fixed: ListEntry.Fixed) {
            // The read mark comes before navigation, so the badge is already cleared when the
            // service screen is pushed. For a non-official kind both steps do nothing.
            markOfficialServiceRead(fixed.kind)
            when (fixed.kind) {
                FixedKind.NEWS -> AppNavigator.push(SystemBroadcastListScreen())
                FixedKind.REPORT_TEAM -> AppNavigator.push(ReportTeamScreen())
                FixedKind.PAY_TEAM -> AppNavigator.push(PayNoticeScreen())
                else -> Unit
            }
        }
    }
}

/**
 * Opens the swipe menu when dragged past half its width, otherwise closes it.
 */
internal suspend fun settleDragOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    menuWidthPx: Float,
    onOpenRequest: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    // Offsets are zero or negative: zero is closed and -menuWidthPx is fully open.
    val currentOffset = offsetX.value
    // Example with a 240 px menu: at -130 the offset is past -120, so the row animates to -240 and
    // requests open; at -100 it animates back to 0 and requests close.
    if (currentOffset < -menuWidthPx / 2) {
        // animateTo suspends until the animation ends, so the callback runs only after the row
        // settles; if the coroutine is cancelled midway, the callback is skipped.
        offsetX.animateTo(-menuWidthPx)
        onOpenRequest()
    } else {
        offsetX.animateTo(0f)
        onCloseRequest()
    }
}

internal suspend fun resetDragOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    // Animates back to closed without calling either callback, so any open-row state elsewhere
    // must be updated by the caller.
    offsetX.animateTo(0f)
}

internal suspend fun dragOffsetBy(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    menuWidthPx: Float,
) {
    // The new offset is clamped to the menu range. With a 240 px menu, -200 plus a drag of -80
    // gives -280, which clamps to -240; -10 plus 50 clamps to 0. coerceIn throws if menuWidthPx is
    // negative, because the range would be empty.
    val newOffset = (offsetX.value + dragAmount).coerceIn(-menuWidthPx, 0f)
    // snapTo moves at once without animating and stops any running animation, so the row tracks
    // the finger exactly during a drag.
    offsetX.snapTo(newOffset)
}
