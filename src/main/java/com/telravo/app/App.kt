/*
 * Builds the app's root Compose host and the process-wide handlers for push taps, group-buy deep
 * links, forced logout and IM session recovery. App reads the login state and cached settings and
 * picks the root screen. It may stack one payment or merchant page, restored from stored flags, on
 * top of it. It then runs startup work: network monitoring, auto-login, fetching the system config
 * and a version check. Event subscriptions inside the navigator restart background managers and
 * call recoverImSession or handlePushTap. Splash, previews, gates and sheets sit in one Box, and
 * later children draw above earlier ones. The tap dedupe state and the deep-link pending flow are
 * shared across the whole process.
 */
package com.telravo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.BubbleBackgroundManager
import com.telravo.app.api.ChatExtensionManager
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.AppVersion
import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.crash.CrashLogger
import com.telravo.app.core.crash.GlobalCrashHandler
import com.telravo.app.core.deeplink.DeepLinkManager
import com.telravo.app.core.deeplink.parseGroupBuyDeepLink
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.OnAppEvent
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.network.NetworkRecoveryManager
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.ImeTapDismissRoot
import com.telravo.app.core.ui.guest.GuestGateHost
import com.telravo.app.core.ui.guest.GuestWelcomeSheet
import com.telravo.app.core.ui.guest.GuestWelcomeState
import com.telravo.app.core.ui.restriction.AccessGateHost
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.core.util.PlatformVersion
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.chat.preview.MediaPreviewHost
import com.telravo.app.features.group.expansion.GroupExpansionScreen
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyNoticeScreen
import com.telravo.app.features.groupbuy.GroupBuyOrderDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyVoucherQrScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantEntryScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import com.telravo.app.features.groupbuy.provider.GroupBuyProviderSession
import com.telravo.app.features.home.HomeScreen
import com.telravo.app.features.home.conversation.OfficialServiceStore
import com.telravo.app.features.login.AccountBannedScreen
import com.telravo.app.features.login.CompleteProfileScreen
import com.telravo.app.features.login.LoginScreen
import com.telravo.app.features.login.PostLoginRouter
import com.telravo.app.features.merchant.MerchantFlowRestore
import com.telravo.app.features.merchant.MerchantIdentityManager
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.merchant.notice.MerchantNoticeListScreen
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.miniprogram.LocalMiniProgramChrome
import com.telravo.app.features.miniprogram.MiniProgramMenuHost
import com.telravo.app.features.miniprogram.MiniProgramSession
import com.telravo.app.features.notification.InteractionNotificationScreen
import com.telravo.app.features.notification.NotificationPollManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.profile.settings.BalanceRechargeScreen
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import com.telravo.app.features.profile.settings.VersionUpdateDialog
import com.telravo.app.features.profile.vip.VipRechargeScreen
import com.telravo.app.features.report.ReportTeamManager
import com.telravo.app.features.rtc.CallScreen
import com.telravo.app.features.rtc.GroupCallManager
import com.telravo.app.features.rtc.GroupCallScreen
import com.telravo.app.features.rtc.RtcCallFloatingHost
import com.telravo.app.features.rtc.RtcCallManager
import com.telravo.app.features.rtc.RtcCallState
import com.telravo.app.features.shopnotice.ShopNoticeListScreen
import com.telravo.app.features.shopnotice.ShopNoticeManager
import com.telravo.app.features.splash.SplashScreen
import com.telravo.app.features.webview.NativeWebViewScreen
import com.telravo.app.features.webview.jsbridge.defaultPaopaoJsHandlers
import com.telravo.app.features.webview.jsbridge.MallBalancePayLauncher
import com.telravo.app.openim.OpenIMConversationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeSource

/**
 * Root composable. startElapsedMs is only passed to SplashScreen. Most pending-restore values are
 * remembered once, from the login state at the first composition, so logging in or out later does
 * not change which payment page is restored. The splash stays in front until SplashScreen calls
 * back. That callback flips showSplash, which starts the version check, the guest welcome and the
 * deep-link dispatch, since all of them are keyed on it.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun App(startElapsedMs: Long = 0L) {
    // Collected as Compose state, so a login or logout recomposes App and changes the keys of
    // profileIncomplete and rootScreens.
    val loggedIn by AccountManager.loggedInFlow.collectAsState()
    val appSettings by AppConfigApi.cachedSettingsFlow.collectAsState()
    val guestBrowsingEnabled = appSettings.guestBrowsingEnabled
    // 待恢复的支付页标记（仅已登录时生效）
    val pendingRecharge = remember {
        // A stored flag counts only if the user is logged in at first composition, so a guest
        // never gets a payment page restored.
        loggedIn && SettingsManager.get("recharge_pay_pending", false)
    }
    val pendingVipRecharge = remember {
        loggedIn && SettingsManager.get("vip_recharge_pay_pending", false)
    }
    val pendingGroupExpansion = remember {
        loggedIn && SettingsManager.get("group_expansion_pay_pending", false)
    }
    val pendingGroupExpansionGroupId = remember {
        // True only when the expansion flag is set and a non-blank group ID is stored. A flag
        // without an ID restores nothing.
        pendingGroupExpansion && SettingsManager.get("group_expansion_pay_group_id", "").isNotBlank()
    }
    // The splash is skipped when a recharge, VIP or group-expansion page will be restored, so the
    // user lands straight on it. If only pendingGroupExpansion is set and the stored ID is blank,
    // the splash still shows.
    var showSplash by remember { mutableStateOf(!pendingRecharge && !pendingVipRecharge && !pendingGroupExpansionGroupId) }
    var configReady by remember { mutableStateOf(false) }
    var guestWelcomeShowing by remember { mutableStateOf(false) }
    // 自动登录失败标记：为 true 时 rootScreens 只保留根页面，不再叠加恢复页
    var autoLoginFailed by remember { mutableStateOf(false) }

    // 商家流程恢复：重启 App 后回到未完成的商家页面
    val pendingMerchantTop = remember {
        // Merchant restore is considered only when no payment page is pending, so two restored
        // pages never compete. Payment restores take priority.
        if (loggedIn && !pendingRecharge && !pendingVipRecharge && !pendingGroupExpansionGroupId) {
            MerchantFlowRestore.pendingTop()
        } else {
            null
        }
    }
    val merchantRestoreScreen = remember {
        pendingMerchantTop?.let { MerchantFlowRestore.screenFor(it) }
    }

    // Recomputed when autoLoginFailed or loggedIn changes. If no local user is cached, the profile
    // is treated as complete and this is false.
    val profileIncomplete = remember(autoLoginFailed, loggedIn) {
        loggedIn && !autoLoginFailed &&
            MineApi.cachedLocalUser?.let { !it.profileCompleted } ?: false
    }
    // The stack is [root] + at most one restored page. The first matching branch wins. Example:
    // with both recharge flags and VIP flags set, only VipRechargeScreen is stacked. Yet all three
    // pending flags are cleared later, so the recharge page is not restored on the next start
    // either.
    val rootScreens = remember(autoLoginFailed, profileIncomplete, guestBrowsingEnabled, loggedIn) {
        // Guests see LoginScreen only when guest browsing is off. With guest browsing on they get
        // HomeScreen, unless the profile is incomplete.
        val home: Screen = if (!loggedIn && !guestBrowsingEnabled) {
            LoginScreen()
        } else if (profileIncomplete) CompleteProfileScreen() else HomeScreen()
        val restored: List<Screen> = when {
            // 自动登录失败时不在根页面之上叠加任何恢复页
            autoLoginFailed -> emptyList()
            pendingVipRecharge -> listOf(VipRechargeScreen())
            pendingGroupExpansionGroupId -> {
                // Reads the stored ID again and checks it for blank once more, so an empty ID
                // never builds a GroupExpansionScreen.
                val gid = SettingsManager.get("group_expansion_pay_group_id", "")
                if (gid.isNotBlank()) listOf(GroupExpansionScreen(gid)) else emptyList()
            }
            pendingRecharge -> listOf(BalanceRechargeScreen())
            merchantRestoreScreen != null -> listOf(merchantRestoreScreen)
            else -> emptyList()
        }
        buildList {
            add(home)
            addAll(restored)
        }
    }
    val projectNameReady = remember {
        // Captured once at first composition and passed to SplashScreen. It is also used below to
        // tell a failed fetch with no cache apart from one that has a cached name.
        AppConfigApi.cachedSystemSettings.projectName.isNotEmpty()
    }
    val scope = rememberCoroutineScope()
    val crashHandler = remember { GlobalCrashHandler.coroutineHandler() }
    // 统一 scope：注入 CoroutineExceptionHandler，launch 中未捕获的异常交给全局崩溃处理
    val safeScope = remember(crashHandler) {
        object : CoroutineScope by scope {
            override val coroutineContext: CoroutineContext = scope.coroutineContext + crashHandler
        }
    }

    // 绑定商家会话的认证事件
    SideEffect {
        MerchantSession.bindAuthEvents()
        GroupBuyMerchantSession.bindAuthEvents()
        GroupBuyProviderSession.bindAuthEvents()
    }

    // Token 过期回调（401 表示 token 已过期，强制清理登录态）
    SideEffect {
        // Reassigned on every composition, so the callback always uses the current safeScope. The
        // login check runs when the 401 arrives, not when the callback was installed.
        ToolsRequest.onAuthExpired = {
            // 仅已登录时处理 401 强制登出；游客请求的 401 忽略，避免把游客踢回登录页
            if (AccountManager.isLoggedIn()) {
                if (AppConfig.App.debug) println("🟡 [App] 检测到 401，触发强制登出清理")
                safeScope.launch {
                    forceLogoutCleanup()
                }
            } else {
                if (AppConfig.App.debug) println("🟡 [App] 游客请求 401，跳过强制登出")
            }
        }
    }

    // 启动网络监听 + 自动恢复（无论是否已登录，都需要监听网络状态变化）
    LaunchedEffect(Unit) {
        NetworkMonitor.start()
        NetworkRecoveryManager.start()
    }

    // 游客模式：闪屏结束后弹一次登录引导（仅当开关开启且未登录时）
    LaunchedEffect(showSplash, loggedIn, guestBrowsingEnabled) {
        // shownThisProcess is process-wide, so the welcome sheet appears at most once per process,
        // even if this effect reruns when loggedIn or the guest switch changes.
        if (!showSplash && !loggedIn && guestBrowsingEnabled && !GuestWelcomeState.shownThisProcess) {
            GuestWelcomeState.shownThisProcess = true
            guestWelcomeShowing = true
        }
    }

    // 登录态变化时回到首页第一个 tab
    LaunchedEffect(loggedIn) {
        // Also runs at first composition, so startup always begins on tab 0, as well as after each
        // login or logout.
        HomeScreen.selectedTabState.value = 0
    }

    // 启动自动登录：成功后启动轮询、推送等后台任务
    LaunchedEffect(Unit) {
        // 游客：无本地登录态，直接展示首页，跳过账号态初始化
        if (!AccountManager.isLoggedIn()) {
            if (AppConfig.App.debug) println("🟢 [App] 无本地登录态，以游客身份进入首页")
            return@LaunchedEffect
        }
        // autoLogin runs only after the IM service has booted. Guests returned early above and
        // never wait here.
        OpenIMService.awaitBoot()
        val loginResult = AuthService.autoLogin()

        // On failure, isLoggedIn is checked again because autoLogin may have cleared the local
        // account. Only a cleared account sets autoLoginFailed, which drops any restored page from
        // rootScreens.
        if (loginResult !is AuthService.LoginResult.Success) {
            if (AccountManager.isLoggedIn()) {
                // 仍有本地登录态：保留数据，交给网络恢复后台重连
                if (AppConfig.App.debug) println("🟡 [App] 启动 autoLogin 失败，保留登录态，等待网络恢复后自动重连")
                // The session is kept and NetworkRecoveryManager retries later. No background
                // managers are started on this path.
                NetworkRecoveryManager.requestRecovery("启动 autoLogin 失败")
                return@LaunchedEffect
            }
            autoLoginFailed = true
            // 游客模式：留在首页，不强跳登录
            if (guestBrowsingEnabled) {
                if (AppConfig.App.debug) println("🟢 [App] 无本地登录态，保持游客首页")
                return@LaunchedEffect
            }
            // Guest browsing is off and the account is gone, so the whole stack is replaced with
            // the login page.
            AppNavigator.replaceAllSafe(LoginScreen())
            return@LaunchedEffect
        }

        // These are the same tasks the Connected and AppForeground handlers restart, so a later
        // reconnect restarts them again.
        NotificationPollManager.start()
        ReportTeamManager.start()
        PayNoticeManager.start()
        ShopNoticeManager.start()
        AiRoleConversationManager.start()
        OfficialServiceStore.load()
        MineServicesManager.refresh()
        MerchantIdentityManager.refreshAsync()
        PushManager.register()

        // Uses the profileIncomplete value from the composition that started this effect. The
        // router is called only when that value was false.
        if (!profileIncomplete) PostLoginRouter.resumeIfProfileIncomplete()
    }

    // 等待闪屏耗时任务完成
    // 对系统配置使用超时机制，最长等 3 秒
    LaunchedEffect(Unit) {
        // Allows up to 2 fetch attempts inside one 3000 ms budget. Example: if the first attempt
        // throws after 1 s, the second gets what remains of the 3 s. A slow attempt is cancelled
        // by the timeout and configLoaded stays false.
        val maxAttempts = 2
        var configLoaded = false
        withTimeoutOrNull(3000L) {
            repeat(maxAttempts) {
                try {
                    AppConfigApi.getSystemSettings()
                    configLoaded = true
                    // Leaves both repeat and the timeout block on the first success, so no second
                    // request is made.
                    return@withTimeoutOrNull
                } catch (_: Exception) {
                }
            }
        }
        if (!configLoaded && !projectNameReady) {
            // 拉取失败且无本地缓存：仍然继续，使用默认值
            if (AppConfig.App.debug) println("🟡 [App] 系统配置拉取失败且无本地缓存，使用默认值兜底")
        }

        // Set whatever the fetch result was, so the splash is never held forever by a failed
        // config request.
        configReady = true
        // 在 safeScope 上异步执行，异常交给全局处理
        safeScope.launch { logoutRecoveryCheck() }
        // Each init has its own try block, so a failure in one does not skip the others or the
        // heartbeat.
        try { ChatExtensionManager.init() } catch (_: Exception) {}
        try { BubbleBackgroundManager.init() } catch (_: Exception) {}
        // 已登录时上报心跳
        if (AccountManager.isLoggedIn()) {
            try { MineApi.heartbeat() } catch (_: Exception) {}
        }
    }

    // ── 启动时静默检测新版本：闪屏结束后弹出更新弹窗 ──
    var showUpdateDialog by remember { mutableStateOf(false) }
    // Stays null until the check finds a newer version. The dialog only shows when
    // showUpdateDialog is set and this is non-null.
    var latestVersion by remember { mutableStateOf<AppVersion?>(null) }

    LaunchedEffect(showSplash) {
        // The effect reruns when showSplash changes. The check happens once, after the splash is
        // dismissed, so the dialog never opens behind it.
        if (showSplash) return@LaunchedEffect
        try {
            val versionInfo = AppConfigApi.getVersion()
            // A null response or empty version string skips the comparison, and no dialog is
            // shown.
            if (versionInfo != null && versionInfo.version.isNotEmpty()) {
                val current = PlatformVersion.getAppVersion()
                if (AppConfig.App.debug) {
                    println("🟢 [App] 版本检查: 当前=$current, 服务端=${versionInfo.version}, forceUpdate=${versionInfo.forceUpdate}")
                }
                // The comparison against the installed version is done by AppVersion.isNewerThan.
                // Only a newer server version sets the dialog state.
                if (versionInfo.isNewerThan(current)) {
                    if (AppConfig.App.debug) println("🟢 [App] 启动时发现新版本: v${versionInfo.version}")
                    latestVersion = versionInfo
                    showUpdateDialog = true
                }
            }
        } catch (_: Exception) {
            // 检测失败不影响正常使用
        }
    }

    // Box children draw in declaration order, so everything after the navigator (splash, previews,
    // gates, sheets, dialogs) is drawn above the screens.
    Box(Modifier.fillMaxSize()) {

        // 主导航器（始终存在，splash 显示时在后台初始化，但不绘制）
        Box(Modifier.fillMaxSize().drawWithContent { if (!showSplash) drawContent() }) {
            ComposeErrorBoundary(onError = { e -> CrashLogger.log("ComposeError", e) }) {
                // AppNavigator.init receives the navigator inside its content lambda, so the
                // global helpers (push, replaceAllSafe, topScreen) work only after this composes.
                Navigator(rootScreens) { navigator ->
                    AppNavigator.init(navigator)

                    // 支付恢复页已入栈，清除待恢复标记
                    LaunchedEffect(Unit) {
                        // Flags are cleared only once the navigator holding the restored pages is
                        // composed. If the process dies before this, the page is restored again
                        // next launch.
                        if (pendingRecharge) SettingsManager.set("recharge_pay_pending", false)
                        if (pendingVipRecharge) SettingsManager.set("vip_recharge_pay_pending", false)
                        if (pendingGroupExpansion) SettingsManager.set("group_expansion_pay_pending", false)
                    }

                    LaunchedEffect(Unit) {
                        if (pendingMerchantTop != null && AppConfig.App.debug) {
                            println("🟢 [App] pending top $pendingMerchantTop")
                        }
                    }

                    OnAppEvent<AppEvent.KickedOffline> {
                        // Both IM session losses go through recoverImSession, which refreshes the
                        // IM token or logs out, depending on the result.
                        safeScope.launch { recoverImSession("KickedOffline") }
                    }

                    OnAppEvent<AppEvent.TokenExpired> {
                        safeScope.launch { recoverImSession("TokenExpired") }
                    }

                    OnAppEvent<AppEvent.ConnectFailed> { event ->
                        if (!AccountManager.isLoggedIn()) return@OnAppEvent
                        if (AppConfig.App.debug) {
                            println("🟡 [App] IM 连接失败 code=${event.code}，尝试自动恢复：${event.error}")
                        }
                        NetworkRecoveryManager.requestRecovery("IM 连接失败")
                    }

                    // Every IM reconnect restarts the same set of background managers.
                    // MineServicesManager.refresh is suspending, so it is launched on safeScope.
                    OnAppEvent<AppEvent.Connected> {
                        if (!AccountManager.isLoggedIn()) return@OnAppEvent
                        NotificationPollManager.start()
                        ReportTeamManager.start()
                        PayNoticeManager.start()
                        ShopNoticeManager.start()
                        AiRoleConversationManager.start()
                        OfficialServiceStore.load()
                        MerchantIdentityManager.refreshAsync()
                        PushManager.register()
                        safeScope.launch { MineServicesManager.refresh() }
                    }

                    OnAppEvent<AppEvent.AccountBanned> {
                        if (AppConfig.App.debug) println("🟡 [App] 收到 AccountBanned 事件，跳转封禁页")
                        // Replaces the whole stack, so the user cannot navigate back from the ban
                        // page.
                        AppNavigator.replaceAllSafe(AccountBannedScreen())
                    }

                    // 回到前台：重启后台任务，并按 IM 状态尝试恢复连接
                    OnAppEvent<AppEvent.AppForeground> {
                        // Ignored during the splash, because startup effects already handle that
                        // period.
                        if (showSplash) return@OnAppEvent
                        if (!AccountManager.isLoggedIn()) return@OnAppEvent
                        NotificationPollManager.start()
                        ReportTeamManager.start()
                        PayNoticeManager.start()
                        ShopNoticeManager.start()
                        AiRoleConversationManager.start()
                        MerchantIdentityManager.refreshAsync()
                        PushManager.register()
                        safeScope.launch { MineServicesManager.refresh() }
                        safeScope.launch { MineApi.heartbeat() }
                        safeScope.launch { OfficialServiceStore.load() }
                        safeScope.launch { dispatchPendingGroupBuyDeepLink() }
                        // Order matters: TOKEN_EXPIRED and KICKED take the token-refresh path
                        // first. Otherwise loginStatus 3 with any state other than CONNECTED, or
                        // any other loginStatus, triggers autoLogin. Only status 3 together with
                        // CONNECTED does nothing.
                        val imState = OpenIMService.state
                        if (imState == OpenIMService.State.TOKEN_EXPIRED) {
                            if (AppConfig.App.debug) {
                                println("🟡 [App] AppForeground 检测到 TokenExpired，尝试刷新 IM token 重连")
                            }
                            safeScope.launch { recoverImSession("AppForeground TokenExpired") }
                        } else if (imState == OpenIMService.State.KICKED) {
                            if (AppConfig.App.debug) {
                                println("🟡 [App] AppForeground 检测到 KickedOffline，尝试刷新 IM token 重连")
                            }
                            safeScope.launch { recoverImSession("AppForeground KickedOffline") }
                        } else if (OpenIMService.loginStatus() == 3 && imState != OpenIMService.State.CONNECTED) {
                            if (AppConfig.App.debug) {
                                println("🟡 [App] AppForeground 检测到 loginStatus=3 但 state=$imState，触发 autoLogin 重连")
                            }
                            safeScope.launch { AuthService.autoLogin() }
                        } else if (OpenIMService.loginStatus() != 3) {
                            if (AppConfig.App.debug) {
                                println("🟡 [App] AppForeground 检测到 loginStatus=${OpenIMService.loginStatus()}，尝试 autoLogin")
                            }
                            safeScope.launch { AuthService.autoLogin() }
                        }
                    }

                    OnAppEvent<AppEvent.RtcCallInviteReceived> { event ->
                        try {
                            if (AppConfig.App.debug) {
                                println("🟢 [App] 收到呼入 roomID=${event.roomID} inviter=${event.inviterID} callType=${event.callType}")
                            }
                            // The conversation ID is derived from the inviter with session type 1,
                            // the same type used for single chats in handlePushTapImpl.
                            val conversationId = OpenIMConversationManager.getConversationIDBySessionType(event.inviterID, 1)
                            // A false return means the invite was not accepted, which the log
                            // describes as expired or a call already in progress. In that case no
                            // call screen is pushed.
                            if (!RtcCallManager.onInviteReceived(
                                    event.roomID,
                                    event.inviterID,
                                    CallType.from(event.callType),
                                    event.inviterName,
                                    event.inviterFaceURL,
                                    conversationId,
                                    event.inviteTimestamp,
                                )
                            ) {
                                if (AppConfig.App.debug) {
                                    println("🟡 [App] 呼入被忽略（过期或已有通话），不推 CallScreen roomID=${event.roomID}")
                                }
                                return@OnAppEvent
                            }
                            // CallScreen is pushed only after RtcCallManager has taken in the
                            // invite, so the screen opens with call state already set.
                            AppNavigator.push(CallScreen(true))
                            if (AppConfig.App.debug) println("🟢 [App] 呼入 CallScreen 已推入 navigator")
                        } catch (e: Exception) {
                            // Errors are logged and kept inside the handler, so one bad invite
                            // event does not break the event subscription.
                            AppLogger.e("App", "呼入处理异常: ${e.message}", e)
                        }
                    }

                    OnAppEvent<AppEvent.RtcGroupCallInviteReceived> { event ->
                        try {
                            if (AppConfig.App.debug) {
                                println(
                                    "🟢 [App] 🔍 [RTC群聊调试] 收到群聊呼入事件 roomID=${event.roomID} inviterID=${event.inviterID}" +
                                        " callType=${event.callType} groupID=${event.groupID} inviterName='${event.inviterName}'" +
                                        " inviterFaceURL='${event.inviterFaceURL.take(80)}' groupName='${event.groupName}'" +
                                        " groupFaceURL='${event.groupFaceURL.take(80)}' inviteTimestamp=${event.inviteTimestamp}",
                                )
                            }
                            // Mirrors the single-call path, passing the group fields too. Only an
                            // accepted invite pushes GroupCallScreen.
                            if (!GroupCallManager.onGroupInviteReceived(
                                    event.roomID,
                                    event.inviterID,
                                    CallType.from(event.callType),
                                    event.inviterName,
                                    event.inviterFaceURL,
                                    event.groupID,
                                    event.groupName,
                                    event.groupFaceURL,
                                    event.inviteTimestamp,
                                )
                            ) {
                                if (AppConfig.App.debug) {
                                    println("🟡 [App] 群聊呼入被忽略（过期或已有通话），不推 GroupCallScreen roomID=${event.roomID}")
                                }
                                return@OnAppEvent
                            }
                            AppNavigator.push(GroupCallScreen(true))
                            if (AppConfig.App.debug) println("🟢 [App] 群聊呼入 GroupCallScreen 已推入 navigator")
                        } catch (e: Exception) {
                            AppLogger.e("App", "群聊呼入处理异常: ${e.message}", e)
                        }
                    }

                    OnAppEvent<AppEvent.PushNotificationTapped> { event ->
                        handlePushTap(event.message)
                    }

                    // 闪屏散去后补跳挂起的团购深链
                    LaunchedEffect(showSplash) {
                        // A deep link that arrived during the splash is dispatched once the splash
                        // is dismissed.
                        if (!showSplash) dispatchPendingGroupBuyDeepLink()
                    }

                    OnAppEvent<AppEvent.AccountChanged> {
                        // Checked before launching, so account changes with nothing pending start
                        // no coroutine.
                        if (DeepLinkManager.pending.value == null) return@OnAppEvent
                        safeScope.launch { dispatchPendingGroupBuyDeepLink() }
                    }

                    LaunchedEffect(Unit) {
                        // Every non-null emission tries a dispatch. A repeat call is harmless
                        // because dispatch consumes the link, and later calls see null and return.
                        DeepLinkManager.pending.collect { if (it != null) dispatchPendingGroupBuyDeepLink() }
                    }
                    LaunchedEffect(Unit) {
                        NotificationPollManager.start()
                    }
                    // 同步导航栈变化
                    val items = navigator.items
                    LaunchedEffect(items.size) {
                        AppNavigator.onItemsChanged(items)
                    }
                    // 平台级根层：点输入框外收起键盘
                    ImeTapDismissRoot {
                        // Every screen in the stack stays composed and keeps its state. Only the
                        // top one gets full size, and the rest are laid out at 0 dp.
                        items.forEachIndexed { index, screen ->
                            val isTop = index == items.lastIndex
                            // 仅顶层页占满，非顶层页缩为零尺寸
                            Box(if (isTop) Modifier.fillMaxSize() else Modifier.size(0.dp)) {
                                CompositionLocalProvider(
                                    // 闪屏未散去时不视为顶层
                                    LocalIsTopScreen provides (isTop && !showSplash),
                                    LocalMiniProgramChrome provides MiniProgramSession.active.value,
                                ) {
                                    // key(screen.key) ties each composition to its screen, so a
                                    // push or pop does not move state from one screen to another.
                                    key(screen.key) {
                                        screen.Content()
                                    }
                                }
                            }
                        }
                    }
                    // 全局通话悬浮窗宿主，需在 Navigator 作用域内
                    RtcCallFloatingHost(navigator)
                }
            }
        }

        // Splash 覆盖层
        if (showSplash) {
            // The callback only flips showSplash. The effects keyed on it then start the version
            // check, the guest welcome and the deep-link dispatch.
            SplashScreen(configReady, projectNameReady, startElapsedMs) { showSplash = false }
        }

        // 媒体预览层：图片全屏查看 / 视频播放
        MediaPreviewHost()

        // 全局访问拦截层
        AccessGateHost()

        // 游客引导层
        GuestGateHost()

        // 游客欢迎页：闪屏散去后弹一次，引导登录 / 继续浏览
        if (guestWelcomeShowing && !loggedIn && guestBrowsingEnabled) {
            GuestWelcomeSheet(
                {
                    // The sheet is hidden before LoginScreen is pushed. The second callback just
                    // dismisses the sheet and leaves the user browsing as a guest.
                    guestWelcomeShowing = false
                    AppNavigator.push(LoginScreen())
                },
                { guestWelcomeShowing = false },
            )
        }

        // 小程序页内菜单宿主
        MiniProgramMenuHost()

        // 启动版本更新弹窗
        if (showUpdateDialog) {
            // Shows only when the version check stored a newer AppVersion. Dismissing clears only
            // showUpdateDialog, not latestVersion.
            latestVersion?.let { version ->
                VersionUpdateDialog(version, { showUpdateDialog = false }, true)
            }
        }

        // 商城余额支付密码浮层：验证后回传密码
        MallBalancePayLauncher.request.collectAsState().value?.let {
            PaymentPasswordSheet(
                { MallBalancePayLauncher.onDismiss() },
                { pwd -> MallBalancePayLauncher.onVerified(pwd) },
            )
        }
    }
}

/**
 * Compose 错误边界占位：当前直接渲染 content，onError 暂未被调用。
 *
 * @param onError 异常回调
 * @param content 实际内容
 */
@Composable
private fun ComposeErrorBoundary(
    onError: (Throwable) -> Unit = {},
    content: @Composable () -> Unit,
) {
    content()
}

// 推送点击防抖：同一 target|会话|房间|对端 的点击在 2s 窗口内只处理一次。
// 用单调时钟而非墙钟，避免系统校时导致误判。
private const val TAP_DEDUPE_WINDOW_NS = 2_000_000_000L
/**
 * Starts at Long.MIN_VALUE with a null key. On the first tap, key == lastTapKey is false and
 * short-circuits, so the subtraction is never done with this start value.
 */
private var lastTapAtNs: Long = Long.MIN_VALUE
private var lastTapKey: String? = null
/**
 * Time is measured from one monotonic mark made when the file's top-level values are initialised.
 * All tap times are offsets from it.
 */
private val tapMonoBase = TimeSource.Monotonic.markNow()

private fun isPushTapDuplicate(m: PushMessage): Boolean {
    // Joins four optional fields with "|". Example: target "chat" with no other fields gives
    // "chat|||", 7 characters. With all fields null it is just "|||", 3 characters.
    val key = "${m.target ?: ""}|${m.conversationId ?: ""}|${m.roomId ?: ""}|${m.peerUserId ?: ""}"
    // 全部字段为空时无法区分，不做防抖
    if (key.length <= 3) return false
    // A matching key within 2,000,000,000 ns counts as a repeat. Example: taps at 0.5 s and 1.8 s
    // with the same key give a 1.3 s gap, so the second is skipped.
    val now = tapMonoBase.elapsedNow().inWholeNanoseconds
    if (key == lastTapKey && now - lastTapAtNs < TAP_DEDUPE_WINDOW_NS) return true
    // Only non-duplicate taps update the key and time. A stream of repeats inside the window keeps
    // measuring from the first accepted tap.
    lastTapKey = key
    lastTapAtNs = now
    return false
}

/** 推送通知点击 → 导航跳转 */
internal fun handlePushTap(message: PushMessage) {
    // Logged before the dedupe check, so even skipped repeat taps leave a record.
    AppLogger.crash(
        "PushTap",
        "到达 UI 层 target=${message.target} cid=${message.conversationId} roomId=${message.roomId}" +
            " inviterId=${message.inviterId} convType=${message.conversationType} inviteTime=${message.inviteTime}",
    )
    if (isPushTapDuplicate(message)) {
        if (AppConfig.App.debug) println("🟢 [App] 推送点击防抖跳过(同一条已处理) target=${message.target}")
        return
    }
    // Catches Throwable, not just Exception, so any failure while navigating from a tap is logged
    // and does not reach the push delivery code.
    try {
        handlePushTapImpl(message)
    } catch (e: Throwable) {
        AppLogger.e("App", "推送点击跳转异常 target=${message.target}", e)
    }
}

private fun handlePushTapImpl(message: PushMessage) {
    if (AppConfig.App.debug) println("🟢 [App] 推送通知点击 target=${message.target}")
    // Dispatches on the target string. Unknown or null targets fall to the else branch and open
    // HomeScreen.
    when (message.target) {
        "groupbuy_notice" -> {
            if (!AccountManager.isLoggedIn()) {
                if (AppConfig.App.debug) println("🟡 [App] groupbuy_notice 推送点击时未登录，跳转首页")
                AppNavigator.push(HomeScreen())
                return
            }
            AppNavigator.push(GroupBuyNoticeScreen())
        }
        "merchant_notice" -> AppNavigator.push(MerchantNoticeListScreen())
        "rtc_call" -> {
            if (!AccountManager.isLoggedIn()) {
                if (AppConfig.App.debug) println("🟡 [App] rtc_call 推送点击时未登录，跳转首页")
                AppNavigator.push(HomeScreen())
                return
            }
            // Falls back to peerUserId when the payload has no inviterId. The call proceeds only
            // if one of the two is non-blank.
            val inviterId = message.inviterId ?: message.peerUserId
            if (inviterId.isNullOrBlank()) {
                if (AppConfig.App.debug) println("🟡 [App] rtc_call 推送缺少邀请人 userID，跳转首页")
                AppNavigator.push(HomeScreen())
                return
            }
            if (message.roomId.isNullOrBlank()) {
                if (AppConfig.App.debug) println("🟡 [App] rtc_call 推送缺少 roomID，跳转首页")
                AppNavigator.push(HomeScreen())
                return
            }
            // A missing inviteTime is passed as 0. Whether that counts as expired is up to
            // RtcCallManager.isInviteExpired.
            if (RtcCallManager.isInviteExpired(message.inviteTime ?: 0L)) {
                AppToast.show("通话已结束")
                AppNavigator.push(HomeScreen())
                return
            }
            // A missing callType is passed to CallType.from as an empty string.
            val callType = CallType.from(message.callType ?: "")
            val peerGroupId = message.peerGroupId
            // A non-blank peerGroupId makes this a group call. Without one it is treated as a
            // one-to-one call.
            if (!peerGroupId.isNullOrBlank()) {
                // Only the manager for the matching call kind is checked for IDLE before the
                // invite is applied.
                if (GroupCallManager.state.value != RtcCallState.IDLE) {
                    if (AppConfig.App.debug) println("🟡 [App] 已有通话进行中，忽略群通话推送入向")
                    return
                }
                GroupCallManager.onGroupInviteReceived(
                    message.roomId ?: "",
                    inviterId,
                    callType,
                    message.senderName ?: "",
                    message.senderFace ?: "",
                    peerGroupId,
                    message.groupName ?: "",
                    message.groupFace ?: "",
                    message.inviteTime ?: 0L,
                )
                // Android 上先压入群聊会话页，挂断后回到会话
                if (getPlatform().platform == AppPlatform.ANDROID) {
                    // Uses the payload's conversation ID, or an ID made by adding a fixed prefix
                    // to the group ID when it is blank.
                    val conversationId = message.conversationId?.takeIf { it.isNotBlank() } ?: "sg_$peerGroupId"
                    // The chat page is pushed only if it is not already on screen, so ending the
                    // call returns to one copy of the conversation.
                    if (!ChatScreenTracker.isViewing(conversationId)) {
                        val title = message.groupName?.takeIf { it.isNotBlank() } ?: message.senderName ?: ""
                        AppNavigator.push(
                            ChatScreen(conversationId, "", peerGroupId, title, message.groupFace ?: "", 2),
                        )
                    }
                }
                // The call screen is pushed last, so it sits above the chat page pushed just
                // before it.
                AppNavigator.push(GroupCallScreen(true))
            } else {
                if (RtcCallManager.state.value != RtcCallState.IDLE) {
                    if (AppConfig.App.debug) println("🟡 [App] 已有通话进行中，忽略单聊通话推送入向")
                    return
                }
                // Uses the payload ID when non-blank, otherwise derives one from the inviter with
                // session type 1.
                val conversationId = message.conversationId?.takeIf { it.isNotBlank() }
                    ?: OpenIMConversationManager.getConversationIDBySessionType(inviterId, 1)
                RtcCallManager.onInviteReceived(
                    message.roomId ?: "",
                    inviterId,
                    callType,
                    message.senderName ?: "",
                    message.senderFace ?: "",
                    conversationId,
                )
                // On Android, the one-to-one chat is pushed under the call screen, skipped if that
                // conversation is already on screen.
                if (getPlatform().platform == AppPlatform.ANDROID && !ChatScreenTracker.isViewing(conversationId)) {
                    AppNavigator.push(
                        ChatScreen(
                            conversationId,
                            inviterId,
                            "",
                            message.senderName ?: "",
                            message.senderFace ?: "",
                            1,
                        ),
                    )
                }
                AppNavigator.push(CallScreen(true))
            }
        }
        "chat" -> {
            // convType=2 群聊，其余按单聊处理
            val isGroup = message.conversationType == 2
            // An explicit conversationId wins. Otherwise the ID is derived from the group or the
            // peer, according to conversationType. A null result leads to the home fallback below.
            val conversationId = message.conversationId
                ?: if (isGroup) {
                    message.peerGroupId?.let { OpenIMConversationManager.getConversationIDBySessionType(it, 2) }
                } else {
                    message.peerUserId?.let { OpenIMConversationManager.getConversationIDBySessionType(it, 1) }
                }
            if (conversationId.isNullOrBlank()) {
                if (AppConfig.App.debug) {
                    println("🟡 [App] 推送点击缺少会话ID（conversationId/peerUserId 均为空），跳转首页")
                }
                AppNavigator.push(HomeScreen())
                return
            }
            // The Android duplicate check runs before the push, so a tap for the open conversation
            // does not stack a second copy.
            if (getPlatform().platform == AppPlatform.ANDROID && ChatScreenTracker.isViewing(conversationId)) {
                if (AppConfig.App.debug) println("🟢 [App] 推送点击已在该会话 cid=$conversationId，不重复 push")
                return
            }
            if (isGroup) {
                // The title prefers groupName, then senderName, then an empty string.
                val title = message.groupName?.takeIf { it.isNotBlank() } ?: message.senderName ?: ""
                AppNavigator.push(
                    ChatScreen(conversationId, "", message.peerGroupId ?: "", title, "", 2),
                )
            } else {
                AppNavigator.push(
                    ChatScreen(
                        conversationId,
                        message.peerUserId ?: "",
                        "",
                        message.senderName ?: "",
                        message.senderFace ?: "",
                        1,
                    ),
                )
            }
        }
        "groupbuy_merchant_notice" -> AppNavigator.push(GroupBuyMerchantEntryScreen())
        "notification" -> AppNavigator.push(InteractionNotificationScreen())
        "shop_notice" -> AppNavigator.push(ShopNoticeListScreen())
        "webview" -> {
            // A webview push with no url does nothing.
            message.url?.let { url ->
                AppNavigator.push(NativeWebViewScreen(url, "", true, defaultPaopaoJsHandlers()))
            }
        }
        else -> {
            if (AppConfig.App.debug) println("🔵 [App] 未识别的推送 target=${message.target}，跳转首页")
            AppNavigator.push(HomeScreen())
        }
    }
}

/**
 * 消费挂起的 groupbuy 深链并跳转。幂等（consume 清空后再调为 no-op）。
 * 未登录时保留挂起，等登录后再补跳。
 */
internal fun dispatchPendingGroupBuyDeepLink() {
    // Nothing pending returns at once. This early return is why every trigger can call this
    // freely.
    val pending = DeepLinkManager.pending.value ?: return
    // The link is kept, not consumed. The AccountChanged handler or the pending-flow collector can
    // dispatch it after login.
    if (!AccountManager.isLoggedIn()) {
        if (AppConfig.App.debug) println("🟢 [App] 团购深链挂起：未登录，等登录后补跳 url=$pending")
        return
    }
    // Still on the login pages, the login flow is about to replace the stack; the home it lands on
    // dispatches again.
    if (AppNavigator.topScreen()?.javaClass?.packageName == LoginScreen::class.java.packageName) return
    // consume is called before parsing, so a link that fails to parse is dropped and not retried.
    val deep = parseGroupBuyDeepLink(DeepLinkManager.consume()) ?: return
    if (AppConfig.App.debug) println("🟢 [App] 团购深链跳转 type=${deep.type} id=${deep.id}")
    // Only deal, order and voucher navigate. Any other parsed type has already been consumed and
    // opens nothing.
    when (deep.type) {
        "deal" -> AppNavigator.push(GroupBuyDealDetailScreen(deep.id, "deeplink"))
        "order" -> AppNavigator.push(GroupBuyOrderDetailScreen(deep.id))
        "voucher" -> AppNavigator.push(GroupBuyVoucherQrScreen(deep.id))
    }
}

// ── Logout ──

/** 业务 token 失效（401）：强制清理登录态，回到登录页。 */
private suspend fun forceLogoutCleanup() {
    // The session is cleared before the stack is replaced, so LoginScreen opens with no account
    // left behind.
    AuthService.handleForcedLogout()
    AppNavigator.replaceAllSafe(LoginScreen())
}

/** 启动检查：本地已无登录态而 IM 仍在登录（上次登出未走完）时补做 IM 登出。 */
private suspend fun logoutRecoveryCheck() {
    // Runs only when there is no local account and the IM login status is 3. In every other case
    // nothing is done.
    if (AccountManager.isLoggedIn() || OpenIMService.loginStatus() != 3) return
    if (AppConfig.App.debug) println("🟡 [App] 本地已登出但 IM 仍在线，补做 IM 登出")
    OpenIMService.logoutAwait()
}

// ── IM Session Recovery ──

/** 恢复 IM 会话；登出进行中时等待其结束后跳过恢复。返回 IM 是否可用或无需恢复。 */
internal suspend fun recoverImSession(source: String): Boolean {
    // While a logout is running, this polls every 100 ms for up to 10 s and never refreshes the
    // token. After waiting, it opens LoginScreen if the account is gone, and returns true either
    // way.
    if (AuthService.isLoggingOut) {
        if (AppConfig.App.debug) println("🟢 [App] $source: 登出进行中，跳过 IM 恢复")
        kotlinx.coroutines.withTimeoutOrNull(10_000L) {
            while (AuthService.isLoggingOut) {
                kotlinx.coroutines.delay(100)
            }
        }
        if (!AccountManager.isLoggedIn()) {
            AppNavigator.replaceAllSafe(LoginScreen())
        }
        return true
    }
    // With no local account there is nothing to recover, so the app goes to LoginScreen and
    // returns false.
    if (!AccountManager.isLoggedIn()) {
        if (AppConfig.App.debug) println("🟡 [App] $source: 已不在登录态，跳转登录页")
        AppNavigator.replaceAllSafe(LoginScreen())
        return false
    }
    // 网络不可用时不发起任何重登请求，保留本地账号态，绝不强制登出。
    if (NetworkMonitor.isAvailable.value == false) {
        if (AppConfig.App.debug) println("🟡 [App] $source: 网络不可用，保留登录态，等待网络恢复后自动重连")
        return false
    }
    // Only Success returns true. Example: AuthInvalid calls handleForcedLogout and then falls
    // through to the login check below, ending with false.
    when (AuthService.handleImTokenExpired()) {
        AuthService.ImTokenRefreshResult.Success -> {
            if (AppConfig.App.debug) println("🟢 [App] $source: IM 已恢复")
            return true
        }
        AuthService.ImTokenRefreshResult.NetworkUnavailable -> {
            // 网络类失败不强制登出，保留登录态等待重试
            if (AppConfig.App.debug) println("🟡 [App] $source: 本次恢复未成功（网络问题），保留登录态等待重试")
            return false
        }
        AuthService.ImTokenRefreshResult.AuthInvalid -> {
            // 业务 token 已确认失效 → 强制登出
            if (AppConfig.App.debug) println("🟡 [App] $source: 业务 token 已确认失效，执行强制登出")
            AuthService.handleForcedLogout()
        }
    }
    // Reached only after AuthInvalid. It opens LoginScreen if the forced logout cleared the
    // account.
    if (!AccountManager.isLoggedIn()) {
        AppNavigator.replaceAllSafe(LoginScreen())
    }
    return false
}
