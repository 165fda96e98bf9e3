/*
 * Hosts the Android entry activity, which wires platform singletons to this activity or the
 * application context on each onCreate, starts background coroutines for slower SDK setup, then
 * mounts the Compose tree with App(). Intents with no saved state go to deep-link and push
 * handling, and onNewIntent does the same for intents sent to the running activity. A lifecycle
 * observer keeps the companion's volatile flags and a foreground event in step with visibility. A
 * back press goes first to a gesture controller, then to the navigator, then to a double-press
 * exit. Exceptions thrown while dispatching touches are logged and reported instead of
 * propagating.
 */
package com.telravo.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.ComposeFoundationFlags
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.config.AppSetting
import com.telravo.app.core.crash.BuglyReporter
import com.telravo.app.core.crash.CrashLogger
import com.telravo.app.core.crash.GlobalCrashHandler
import com.telravo.app.core.deeplink.DeepLinkManager
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.media.MediaCompressor
import com.telravo.app.core.media.VideoCache
import com.telravo.app.core.media.initCoilImageLoader
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.NetworkMonitor
import com.telravo.app.core.notification.MessageNotificationManager
import com.telravo.app.core.notification.PushSceneTracker
import com.telravo.app.core.notification.init
import com.telravo.app.core.notification.initAppBadgeContext
import com.telravo.app.core.nsfw.NsfwImageDetector
import com.telravo.app.core.payment.AlipayPay
import com.telravo.app.core.payment.DouyinPay
import com.telravo.app.core.payment.WeChatPay
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.service.LiveKitBridge
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.service.VolcRtcBridge
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.storage.DatabaseDriverFactory
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.storage.createSettings
import com.telravo.app.core.thirdparty.DouyinLoginManager
import com.telravo.app.core.thirdparty.WeChatLoginManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.BackGestureController
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.core.util.PlatformReceiptPrinter
import com.telravo.app.core.util.PlatformShare
import com.telravo.app.core.util.PlatformUrlLauncher
import com.telravo.app.core.util.PlatformVersion
import com.telravo.app.features.chat.preview.SaveImageService
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService
import com.telravo.app.features.drama.ShortDramaAndroid
import com.telravo.app.features.gift.effect.GiftEffectPlayer
import com.telravo.app.features.qrscan.QrScanService
import com.telravo.app.features.rtc.RtcRingtone
import com.telravo.app.features.rtc.init
import com.telravo.app.features.webview.prefetch.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android 入口 Activity。
 *
 * 职责：
 * 1. 初始化各平台服务（通知、存储、支付、推送等，需要 Context / Activity）
 * 2. 调用 setContent() 挂载 Compose UI 树
 */
class MainActivity : FragmentActivity() {

    /**
     * Runs on every creation, including rebuilds after configuration changes or process restore,
     * so every bind and init call below repeats per instance. Only the two savedInstanceState ==
     * null branches and the elapsed timestamp are guarded against repeats.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // 关闭 Compose foundation 的新上下文菜单实现
        ComposeFoundationFlags.isNewContextMenuEnabled = false

        // 入口打点：记录 onCreate 第几次调用、是否恢复重建、intent。
        createCount += 1
        // The companion fields live as long as the process, so a count above 1 with
        // savedInstanceState=true marks a rebuild inside the same process.
        AppLogger.crash("MainActivity", "onCreate 第 $createCount 次 savedInstanceState=${savedInstanceState != null} intent=${intent?.action}")
        // "启动页展示时长"基准 —— 只在进程内首次记录，重建时不覆盖
        if (processStartElapsedMs == 0L) {
            // elapsedRealtime is measured since boot and ignores wall-clock changes, so a later
            // reading minus this value gives launch-relative milliseconds.
            processStartElapsedMs = android.os.SystemClock.elapsedRealtime()
        }
        // 安装全局异常处理器（在 setContent 之前）
        GlobalCrashHandler.install()
        // Edge-to-Edge：沉浸式布局
        enableEdgeToEdge()
        // The crash handler and edge-to-edge are set before the superclass restores saved state
        // and fragments, so failures during that restore already reach the handler.
        super.onCreate(savedInstanceState)

        // 冷启动时把外部 URL 交给 DeepLinkManager（savedInstanceState == null 表示首次启动，非重建）
        if (savedInstanceState == null) {
            // A rebuilt activity gets the same launch intent again, so forwarding only when there
            // is no saved state keeps one link from being handled twice; dataString is null when
            // the intent carries no data URI.
            DeepLinkManager.onExternalUrl(intent?.dataString)
        }
        // 冷启动时暂存启动 Intent，供推送点击处理
        if (savedInstanceState == null) {
            // Later notification taps on the running activity arrive through onNewIntent instead.
            PushManager.stashLaunchIntent(intent)
        }

        // Each rebuild passes its new instance to these bindActivity calls again.
        PermissionManager.bindActivity(this)

        // 注入 Activity / Context 引用
        PhotoPickerService.bindActivity(this)
        MediaCompressor.initContext(this)
        GiftEffectPlayer.bindActivity(this)
        QrScanService.bindActivity(this)
        SaveImageService.bindActivity(this)

        // Coil 图片加载器初始化
        initCoilImageLoader(applicationContext)

        // 视频缓存初始化
        VideoCache.initVideoCache(applicationContext)

        AppSetting.pro()

        // 调试构建（FLAG_DEBUGGABLE）下把 API baseUrl 切到局域网环境
        val isDebugBuild = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The flag comes from the installed package's debuggable attribute, not a compile-time
        // constant. The URL is replaced before ToolsRequest, NetworkMonitor and AccountManager are
        // initialized below.
        if (isDebugBuild) {
            AppConfig.Api.baseUrl = "http://192.168.0.24:9992"
        }

        // Settings and the chat database are initialized before AccountManager.init and before the
        // IO coroutine that calls AccountManager.isLoggedIn.
        SettingsManager.init(createSettings(applicationContext))

        // 初始化本地聊天数据库
        ChatDatabaseManager.init(DatabaseDriverFactory(applicationContext).createDriver())

        com.telravo.app.core.network.ToolsRequest.init()

        NetworkMonitor.init(applicationContext)

        // AccountManager 初始化
        AccountManager.init()
        AppToast.initContext(applicationContext)

        // DeviceInfo 注入 Android Context
        DeviceInfo.initContext(applicationContext)

        // 注入 PlatformClipboard 所需 Android Context
        PlatformClipboard.init(applicationContext)

        // 注入 PlatformShare 所需 Activity
        PlatformShare.bindActivity(this)

        // 注入 PlatformVersion 所需 Activity
        PlatformVersion.bindActivity(this)

        // 注入 PlatformUrlLauncher 所需 Activity
        PlatformUrlLauncher.bindActivity(this)

        // 注入 PlatformReceiptPrinter 所需 Activity
        PlatformReceiptPrinter.bindActivity(this)

        // 注入支付 SDK 所需 Activity
        AlipayPay.bindActivity(this)
        DouyinPay.bindActivity(this)

        // 初始化本地消息通知管理器
        MessageNotificationManager.init(this)

        // 初始化通知脚标管理器
        initAppBadgeContext(applicationContext)

        // 初始化 RTC 通话铃声播放器
        RtcRingtone.init(this)

        // 初始化文件存储
        FileStorage.initContext(applicationContext)

        // 注入应用级 Context 到短剧模块
        ShortDramaAndroid.init(applicationContext)

        // 初始化本地 NSFW 检测器的 Context
        NsfwImageDetector.initContext(applicationContext)

        // 初始化 PlatformFileSystem 的 ApplicationContext
        PlatformFileSystem.initContext(applicationContext)

		// 初始化离屏 WebView 预热器的 ApplicationContext
		OffscreenWebViewPrewarmer.initContext(applicationContext)

        // 在 IO 调度器上初始化 OpenIM 即时通讯服务，不阻塞主线程
        lifecycleScope.launch(Dispatchers.IO) {
            // 注册 OpenIM SDK 所需的平台上下文，与登录态无关
            OpenIMService.primePlatformContext(applicationContext)
            // 只有已登录用户才启动 OpenIM，游客跳过
            if (AccountManager.isLoggedIn()) {
                // Login state is checked once at launch, so a user who signs in later is not
                // booted by this block. The coroutine belongs to lifecycleScope and is cancelled
                // if the activity is destroyed first.
                OpenIMService.boot(applicationContext)
            } else {
                if (AppConfig.App.debug) println("🟢 [MainActivity] 游客启动，跳过 OpenIM SDK 初始化")
            }
        }

        // 非首屏必需的 SDK 在后台依次初始化，单项失败只记日志，不影响启动
        lifecycleScope.launch(Dispatchers.Default) {
            // 初始化 LiveKit 音视频桥接器
            LiveKitBridge.init(applicationContext)
            // 初始化火山引擎 RTC 音视频桥接器
            VolcRtcBridge.init(applicationContext)
            // These steps run one after another in a single coroutine. A wrapped step that throws
            // is logged and the next still runs, so a failing login SDK does not stop the payment
            // or push steps after it.
            safeInit("微信登录 SDK") { WeChatLoginManager.initContext(applicationContext) }
            safeInit("抖音登录 SDK") { DouyinLoginManager.initContext(applicationContext) }
            safeInit("微信支付 SDK") { WeChatPay.initContext(applicationContext) }
            safeInit("Bugly 崩溃上报") {
                // Injection and init share one safeInit, so if injectContext throws, init is
                // skipped and both are logged as one failure.
                BuglyReporter.injectContext(applicationContext)
                BuglyReporter.init()
            }
            // Placed after the crash reporter step, so the reinstall happens once that reporter
            // has been initialized.
            safeInit("全局异常捕获重装") { GlobalCrashHandler.reinstall() }
            safeInit("厂商推送 SDK") { PushManager.init(applicationContext) }
            // TBS 预初始化切回主线程执行
            safeInit("TBS X5 预初始化") {
                // The Default coroutine suspends until the main-thread call returns, so the steps
                // stay in sequence. preInitTbsX5 catches its own Exceptions, which leaves safeInit
                // here for any other Throwable.
                withContext(Dispatchers.Main) { preInitTbsX5(applicationContext) }
            }
        }

		// 后台加载 NSFW 模型，失败时仅关闭检测功能
		lifecycleScope.launch(Dispatchers.IO) {
			try {
				// This runs in its own coroutine, so model loading does not wait for the OpenIM
				// setup. Only Exception subclasses are caught here, unlike safeInit, which catches
				// every Throwable.
				com.telravo.app.core.nsfw.NsfwImageDetector.initialize()
			} catch (e: Exception) {
				if (AppConfig.App.debug) println("🟡 [MainActivity] NSFW 模型初始化失败，检测功能关闭: ${e.message}")
			}
		}

		// 监听前后台切换：回到前台时发布 AppForeground 事件
		lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
			// onResume also fires after a simple pause, such as a system dialog over this
			// activity, and at first launch. So AppForeground is posted on those returns too, not
			// only after onStop.
			override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
				appResumed = true
				if (AppConfig.App.debug) println("🟢 [MainActivity] App 回到前台 → 发布 AppForeground")
				AppEventBus.post(AppEvent.AppForeground)
				PushSceneTracker.setForeground(true)
				PlatformVersion.retryPendingInstall()
			}

			// The flag is cleared in onStop rather than onPause, so a partly covered activity
			// still counts as foreground.
			override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
				appResumed = false
				PushSceneTracker.setForeground(false)
			}
		})
		// 注册通用物理/手势返回拦截
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
			// Starting at 0 makes the first press always show the toast, since now minus 0 is far
			// above 1500.
			private var lastBackPressTime = 0L
			override fun handleOnBackPressed() {
				// 先让返回手势控制器处理
				if (BackGestureController.handleBack()) return
				// 导航栈可返回时优先 pop
				if (AppNavigator.pop()) return
				// 已在首层：1.5 秒内连按两次退出应用
				val now = System.currentTimeMillis()
				// Example: a press at 10000 stores 10000; a press at 11200 gives 1200 < 1500 and
				// finishes; a press at 11600 instead gives 1600, stores 11600 and shows the toast
				// again.
				if (now - lastBackPressTime < 1500) {
					finish()
				} else {
					lastBackPressTime = now
					AppToast.show("再按一次退出应用")
				}
			}
			// Called when a predictive back gesture is abandoned before it completes.
			override fun handleOnBackCancelled() {
				// 手势取消时通知手势控制器
				BackGestureController.handleBackCancelled()
			}
		})

		// Mounted after all synchronous bindings, so composition starts with them in place; the
		// launched coroutines may still be running.
		setContent { App() }
    }

    /**
     * There is no saved-state guard here, so every intent sent to the running activity is
     * forwarded. setIntent is not called, so the activity's intent property still returns the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 热启动时处理外部 URL
        DeepLinkManager.onExternalUrl(intent.dataString)
        // 处理通知点击 Intent
        PushManager.handleNotificationIntent(intent)
    }

    companion object {
        /** App 是否位于前台（由 onResume/onStop 更新）。 */
        @Volatile
        var appResumed: Boolean = false

        // onCreate 调用计数；Activity 重建时递增。
        @Volatile
        var createCount: Int = 0

        // 进程首个 MainActivity.onCreate 的 SystemClock.elapsedRealtime() 时间戳，0 表示尚未记录。
        @Volatile
        var processStartElapsedMs: Long = 0L
    }

	/**
	 * TBS X5 内核预初始化（在主线程调用）。
	 */
	private fun preInitTbsX5(context: Context) {
		try {
			// The callbacks only log in debug mode, and the initialization result is not stored
			// here.
			com.tencent.smtt.sdk.QbSdk.initX5Environment(context, object : com.tencent.smtt.sdk.QbSdk.PreInitCallback {
				override fun onCoreInitFinished() {
					if (AppConfig.App.debug) println("🟢 [MainActivity] TBS X5 内核初始化完成")
				}

				override fun onViewInitFinished(success: Boolean) {
					if (AppConfig.App.debug) println("🟢 [MainActivity] TBS X5 视图初始化完成, success=$success")
				}
			})
		} catch (e: Exception) {
			// 初始化失败不阻断启动，后续使用系统 WebView 兜底
			if (AppConfig.App.debug) println("🟡 [MainActivity] TBS X5 预初始化失败（后续使用系统 WebView 兜底）: ${e.message}")
		}
	}

	/**
	 * 执行单项启动初始化；异常只记录日志，取消异常照常抛出。
	 */
	private suspend fun safeInit(name: String, block: suspend () -> Unit) {
		// CancellationException must be rethrown so that cancelling lifecycleScope on destroy
		// stops the remaining steps, rather than each being logged as a failure and the next one
		// started.
		try {
			block()
		} catch (e: kotlinx.coroutines.CancellationException) {
			// 取消异常不可吞掉
			throw e
		} catch (e: Throwable) {
			// The throwable is passed along for its stack trace; a null message is printed as
			// "null".
			AppLogger.e("MainActivity", "启动初始化失败 · $name：${e.message}", e)
		}
	}

    /**
     * 全局触摸拦截：给所有 TouchEvent 套一层防护网。
     *
     * 被捕获的异常会记录到 CrashLogger 并上报 Bugly。
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        // Exceptions thrown by any view's touch handling during this dispatch are caught here
        // instead of ending the process. Returning true reports the event as consumed, so the
        // framework does not treat it as unhandled.
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Throwable) {
            // Written to the local crash log first, then reported, so the local record exists even
            // if reporting throws.
            CrashLogger.log("TouchEvent", e)
            BuglyReporter.reportCaughtException(e)
            // 出错时视为事件已消费
            true
        }
    }
}
