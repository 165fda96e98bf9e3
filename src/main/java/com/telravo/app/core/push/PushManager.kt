/*
 * Chooses one vendor push engine for the device by its brand, trying a preferred engine and
 * falling back down a chain that always ends at OPPO. The choice is stored in activeVendor, and
 * registering, unregistering, token and platform lookups and intent parsing all switch on that
 * string. Token uploads run as background coroutines that send the token, platform key and device
 * id to the backend. Notification clicks arrive on two paths. A running app posts the parsed
 * message to the event bus. A cold-start intent waits until init finishes, and the parsed message
 * is then held for the UI to take through takePendingClickMessage.
 */
package com.telravo.app.core.push

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.push.vendor.HonorPushService
import com.telravo.app.core.push.vendor.HuaweiPushService
import com.telravo.app.core.push.vendor.OppoPushService
import com.telravo.app.core.push.vendor.VivoPushService
import com.telravo.app.core.push.vendor.XiaomiPushService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * PushManager — Push 推送管理器（厂商多引擎版本）
 *
 * 按设备品牌选择对应厂商推送引擎：
 * - OPPO  → [OppoPushService]
 * - Xiaomi → [XiaomiPushService]
 * - Honor → [HonorPushService]
 * - Huawei → [HuaweiPushService]
 * - Vivo  → [VivoPushService]
 */
object PushManager {

    private const val TAG = "PushManager"
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later uploads can still
     * launch. The IO dispatcher runs the network put off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Becomes true only at the end of a successful init. register() and stashLaunchIntent() both
     * check it.
     */
    private var initialized = false
    /**
     * Holds a single click message. A newer click replaces an unconsumed older one, and
     * takePendingClickMessage reads and clears it under the object's lock.
     */
    @Volatile private var pendingClickMessage: PushMessage? = null
    /**
     * Holds a cold-start intent that arrives before init. Only one is kept, so a later stash
     * replaces an earlier one.
     */
    @Volatile private var pendingLaunchIntent: Intent? = null

    /** 当前已激活的厂商引擎（init() 后写入）。 */
    private var activeVendor: String = "unknown"

    // -----------------------------------------------------------------------
    // 公共 API
    // -----------------------------------------------------------------------

    /**
     * 从 [platformContext]（Android Context）初始化推送。
     * 按设备品牌初始化对应厂商引擎，不可用时依次降级。
     *
     * @param platformContext 必须是 Android [Context]，否则不初始化。
     */
    fun init(platformContext: Any?) {
        // Repeat calls return at once, so the vendor is chosen only once for this object's
        // lifetime.
        if (initialized) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 已初始化，跳过")
            return
        }
        // A non-Context argument logs an error and returns without setting initialized, which lets
        // a later call with a real Context proceed.
        val context = platformContext as? Context ?: run {
            AppLogger.e(TAG, "platformContext 不是 Android Context，无法初始化推送", null)
            return
        }

        // 按设备品牌初始化对应厂商引擎，不可用时 fallback
        val brand = Build.BRAND.uppercase()
        if (AppConfig.App.debug) println("🟢 [$TAG] 设备品牌: $brand")

        // The brand was uppercased, so a device reporting "Redmi" yields "REDMI" and matches the
        // Xiaomi set below.
        if (brand in setOf("VIVO")) {
            // Vivo 设备：Vivo 推送优先，不可用时 fallback OPPO
            val vivoInited = VivoPushService.init(context)
            if (vivoInited) {
                activeVendor = "vivo"
            } else {
                if (AppConfig.App.debug) println("🟡 [$TAG] Vivo 设备但推送不可用，fallback 到 OPPO")
                // OppoPushService.init's result is not checked, so OPPO is the last resort here.
                // activeVendor becomes "oppo" whatever that call returns.
                OppoPushService.init(context)
                activeVendor = "oppo"
            }
        } else if (brand in setOf("HONOR")) {
            // 先尝试 Honor，若不可用则 fallback 到 Huawei，再不可用则 fallback OPPO
            val honorInited = HonorPushService.init(context)
            // The when conditions run in order. HuaweiPushService.init runs only if Honor returned
            // false, and it is both the test and the initialisation.
            when {
                honorInited -> activeVendor = "honor"
                HuaweiPushService.init(context) -> {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 荣耀设备无荣耀推送，改用华为 HMS")
                    activeVendor = "huawei"
                }
                else -> {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 荣耀设备但推送不可用，fallback 到 OPPO")
                    OppoPushService.init(context)
                    activeVendor = "oppo"
                }
            }
        } else if (brand in setOf("HUAWEI")) {
            // Huawei HMS 优先，不可用时 fallback OPPO
            val huaweiInited = HuaweiPushService.init(context)
            if (huaweiInited) {
                activeVendor = "huawei"
            } else {
                if (AppConfig.App.debug) println("🟡 [$TAG] 华为设备但 HMS 推送不可用，fallback 到 OPPO")
                OppoPushService.init(context)
                activeVendor = "oppo"
            }
        } else if (brand in setOf("XIAOMI", "REDMI")) {
            // 小米/红米：MIUI 推送优先，不可用时 fallback OPPO
            val xiaomiInited = XiaomiPushService.init(context)
            if (xiaomiInited) {
                activeVendor = "xiaomi"
            } else {
                if (AppConfig.App.debug) println("🟡 [$TAG] 小米设备但推送不可用，尝试 OPPO fallback")
                OppoPushService.init(context)
                activeVendor = "oppo"
            }
        } else if (brand in setOf("OPPO", "ONEPLUS", "REALME")) {
            // OPPO 设备：OPPO 原生引擎
            OppoPushService.init(context)
            activeVendor = "oppo"
        } else {
            // 其他品牌：按优先级尝试
            if (AppConfig.App.debug) println("🔵 [$TAG] 未知品牌 $brand，按优先级尝试华为→小米→OPPO")
            // For an unlisted brand, for example "SAMSUNG", Huawei is tried first. Xiaomi is tried
            // only if Huawei returns false, and OPPO only if both return false.
            when {
                HuaweiPushService.init(context) -> { activeVendor = "huawei" }
                XiaomiPushService.init(context) -> { activeVendor = "xiaomi" }
                else -> { OppoPushService.init(context); activeVendor = "oppo" }
            }
        }

        // Set only after activeVendor is settled, so anything gated on initialized sees the final
        // vendor.
        initialized = true
        if (AppConfig.App.debug) println("🟢 [$TAG] PushManager 初始化完成 vendor=$activeVendor")
        // Now that parseByVendor can use the chosen vendor, any launch intent stashed before init
        // is delivered.
        consumePendingLaunchIntent()
    }

    /**
     * 注册推送（获取 Token + 上报后端）。
     * 由 PushManager 统一上报 Token；各引擎只负责 register()。
     */
    fun register() {
        // A call before init does nothing and is not remembered, so the caller must call
        // register() again after init.
        if (!initialized) {
            if (AppConfig.App.debug) println("🟡 [$TAG] PushManager 未初始化，跳过 register")
            return
        }
        // Each engine gets a callback that uploads the token. The platform key comes from the
        // engine's callback, not from activeVendor.
        when (activeVendor) {
            "huawei" -> HuaweiPushService.register { token, platform ->
                if (AppConfig.App.debug) println("🟢 [$TAG] 收到 Push Token: platform=${platform.key} token=${token.take(8)}...")
                uploadToken(token, platform.key)
            }
            "xiaomi" -> XiaomiPushService.register { token, platform ->
                if (AppConfig.App.debug) println("🟢 [$TAG] 收到 Push Token: platform=${platform.key} token=${token.take(8)}...")
                uploadToken(token, platform.key)
            }
            "vivo" -> VivoPushService.register { token, platform ->
                if (AppConfig.App.debug) println("🟢 [$TAG] 收到 Push Token: platform=${platform.key} token=${token.take(8)}...")
                uploadToken(token, platform.key)
            }
            "honor" -> HonorPushService.register { token, platform ->
                if (AppConfig.App.debug) println("🟢 [$TAG] 收到 Push Token: platform=${platform.key} token=${token.take(8)}...")
                uploadToken(token, platform.key)
            }
            else -> OppoPushService.register { token, platform ->
                if (AppConfig.App.debug) println("🟢 [$TAG] 收到 Push Token: platform=${platform.key} token=${token.take(8)}...")
                uploadToken(token, platform.key)
            }
        }
    }

    /** 注销推送，并上报空 Token。 */
    fun unregister() {
        // No initialized check here. Before init, activeVendor is "unknown", so the else branch
        // unregisters OPPO and reports an empty OPPO token.
        when (activeVendor) {
            "huawei" -> { HuaweiPushService.unregister(); uploadToken("", PushPlatform.HUAWEI.key) }
            "xiaomi" -> { XiaomiPushService.unregister(); uploadToken("", PushPlatform.XIAOMI.key) }
            "vivo"   -> { VivoPushService.unregister(); uploadToken("", PushPlatform.VIVO.key) }
            "honor"  -> { HonorPushService.unregister();  uploadToken("", PushPlatform.HONOR.key) }
            else     -> { OppoPushService.unregister();   uploadToken("", PushPlatform.OPPO.key) }
        }
    }

    /** 当前激活的 Token（供外部读取）。 */
    val currentToken: String
        get() = when (activeVendor) {
            "huawei" -> HuaweiPushService.token
            "xiaomi" -> XiaomiPushService.getToken()
            "vivo"   -> VivoPushService.token
            "honor"  -> HonorPushService.token
            else     -> OppoPushService.token
        } ?: ""

    /** 当前激活的平台（供外部读取）。 */
    val platform: PushPlatform
        get() = when (activeVendor) {
            "huawei" -> PushPlatform.HUAWEI
            "xiaomi" -> PushPlatform.XIAOMI
            "vivo"   -> PushPlatform.VIVO
            "honor"  -> PushPlatform.HONOR
            else     -> PushPlatform.OPPO
        }

    // -----------------------------------------------------------------------
    // 内部逻辑
    // -----------------------------------------------------------------------

    /** 上报 Push Token 到后端；非空 Token 需已登录，空 Token（注销）直接上报。 */
    private fun uploadToken(token: String, platformKey: String) {
        // An empty token passes without a login, so unregister can clear the server record. A
        // non-empty token received while logged out is dropped, not queued.
        if (token.isNotEmpty() && !AccountManager.isLoggedIn()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 未登录，跳过 token 上报")
            return
        }
        // The device id is read on the calling thread before the coroutine starts.
        val deviceId = DeviceInfo.getDeviceId()
        // Fire-and-forget: the caller does not wait for the put, and there is no retry.
        scope.launch {
            try {
                ToolsRequest.put(
                    "/app/user/push-token",
                    mapOf("token" to token, "platform" to platformKey, "deviceId" to deviceId),
                )
                if (AppConfig.App.debug) println("🟢 [$TAG] Token 上报成功 platform=$platformKey deviceId=$deviceId")
            } catch (e: Exception) {
                // A failed upload is only logged. The token is not kept for a later attempt.
                AppLogger.e(TAG, "Token 上报失败: ${e.message}", e)
            }
        }
    }

    /** 处理通知点击（Activity.onNewIntent 转发，应用已运行时）。 */
    fun handleNotificationIntent(intent: Intent) {
        // Parsing uses the current vendor's parser. Before init, activeVendor is "unknown", so
        // OPPO's parser is used.
        val message = parseByVendor(intent)
        // 诊断：记录厂商与解析结果。
        Log.i(TAG, "onNewIntent 推送点击: vendor=$activeVendor parsed=${message?.target}")
        // A null result means the intent carries no push payload, and no event is posted.
        if (message != null) {
            if (AppConfig.App.debug) println("🟢 [$TAG] 收到推送点击 target=${message.target} vendor=$activeVendor")
            // On the warm path, the event is posted immediately. On the cold-start path, the
            // message is held for the UI instead.
            AppEventBus.post(AppEvent.PushNotificationTapped(message))
        }
    }

    /** 按当前激活的厂商解析 Intent，提取 PushMessage。 */
    private fun parseByVendor(intent: Intent): PushMessage? = when (activeVendor) {
        "huawei" -> HuaweiPushService.parsePushIntent(intent)
        "xiaomi" -> XiaomiPushService.parsePushIntent(intent)
        "vivo"   -> VivoPushService.parsePushIntent(intent)
        "honor"  -> HonorPushService.parsePushIntent(intent)
        else     -> OppoPushService.parsePushIntent(intent)
    }

    /**
     * 暂存启动 Intent（推送点击冷启动）。
     * 未初始化时只暂存不派发；init() 完成后由 [consumePendingLaunchIntent] 派发。
     */
    fun stashLaunchIntent(intent: Intent?) {
        // A null intent, such as a launch with no intent, is ignored.
        if (intent == null) return
        // After init, the vendor is known and the intent is parsed right away. Before init, it
        // waits for consumePendingLaunchIntent.
        if (initialized) {
            // init 已完成：直接解析派发
            deliverLaunchIntent(intent)
        } else {
            // Only the most recent pre-init intent is kept.
            pendingLaunchIntent = intent
        }
    }

    /** init() 完成后消费暂存的启动 Intent，派发冷启动点击事件。 */
    private fun consumePendingLaunchIntent() {
        // Reading and clearing before delivery means a stashed intent is delivered at most once.
        val intent = pendingLaunchIntent ?: return
        pendingLaunchIntent = null
        deliverLaunchIntent(intent)
    }

    /** 解析启动 Intent，带推送参数时暂存点击消息。 */
    private fun deliverLaunchIntent(intent: Intent) {
        // Parsed with the vendor chosen in init, which is why delivery waits for initialization.
        val message = parseByVendor(intent)
        Log.i(TAG, "冷启动启动 Intent: vendor=$activeVendor parsed=${message?.target} cid=${message?.conversationId}")
        // A launch without push parameters is treated as a normal start, and nothing is stored.
        if (message == null) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 启动 Intent 无推送参数，按普通启动处理")
            return
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 冷启动推送点击 target=${message.target} vendor=$activeVendor")
        // Cold-start clicks are held rather than posted to the bus, so the UI picks them up when
        // it polls takePendingClickMessage.
        onNotificationTappedDirect(message)
    }

    /** 处理通知点击：暂存消息待 UI 消费。 */
    fun onNotificationTappedDirect(message: PushMessage) {
        // Overwrites any message the UI has not taken yet. For example, two clicks before a poll
        // leave only the second.
        synchronized(this) { pendingClickMessage = message }
        Log.i(TAG, "点击消息已暂存待 UI 消费: target=${message.target} cid=${message.conversationId} roomId=${message.roomId}")
        if (AppConfig.App.debug) println(
            "🟢 [$TAG] 接收器收到推送点击，暂存待 UI 消费 target=${message.target}",
        )
    }

    /** UI 取走暂存的点击消息（取后清空）。 */
    fun takePendingClickMessage(): PushMessage? {
        // Reading and clearing in one synchronized block means two concurrent callers cannot both
        // receive the same message. also() returns the old value before the field is nulled.
        val msg = synchronized(this) {
            pendingClickMessage.also { pendingClickMessage = null }
        } ?: return null
        Log.i(TAG, "UI 消费循环取走点击消息: target=${msg.target} cid=${msg.conversationId}")
        return msg
    }
}
