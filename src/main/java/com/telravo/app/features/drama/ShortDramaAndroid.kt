/*
 * Brings up the ad SDK and then the drama SDK, publishes Idle, Initializing, Ready or Failed
 * through state, and builds drama feed widgets and detail configs with clamped episode counts.
 * init reads the secure key, initializes both SDKs, and starts the drama SDK only from the ad
 * SDK's start success callback; every path that finishes clears busy. bindUser does nothing until
 * state is Ready. It then signs the trimmed uid with the secure key and logs in, or logs out on an
 * empty uid, and tracks the current ouid in boundUserId.
 */
package com.telravo.app.features.drama

import android.content.Context

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

import kotlin.random.Random

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object ShortDramaAndroid {
    private val _state = MutableStateFlow<ShortDramaState>(ShortDramaState.Idle)
    val state: StateFlow<ShortDramaState> = _state.asStateFlow()

    // 最近一次传入的 application context，retry 时复用
    @Volatile var lastContext: Context? = null
        private set

    // 串行化：同一时刻只允许一个 init 流程在跑，避免重复调用
    @Volatile private var busy = false
    /**
     * Holds the trimmed ouid last sent to login. It is set before the call, so a repeat bind with
     * the same uid returns early, and it is reset to null on any login failure.
     */
    @Volatile private var boundUserId: String? = null
    /**
     * Cached from assets during init; it is null when the file, the init object or a non-blank
     * secure_key is missing.
     */
    @Volatile private var secureKey: String? = null

    fun init(context: Context?, force: Boolean = false) {
        // A null context returns without touching state. Only the application context is stored,
        // so a later retry reuses it rather than the caller's context.
        val ctx = context?.applicationContext ?: return
        lastContext = ctx
        // A running init also returns here, but the newer context has already been saved above.
        if (busy) return
        // force skips only the Ready check; a Failed or Idle state always re-runs.
        if (!force && _state.value == ShortDramaState.Ready) return
        busy = true
        _state.value = ShortDramaState.Initializing

        // 先起广告 SDK
        TTAdSdk.init(
            ctx,
            TTAdConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .appName("荟音")
                .supportMultiProcess(false)
                .debug(AppConfig.App.debug)
                .customController(ShortDramaPrivacyController)
                .build(),
        )
        // 读取短剧 secure_key，用于短剧账号绑定
        secureKey = readSecureKey(ctx)

        // 短剧 SDK 在广告 SDK start 成功之后再 start
        runCatching {
            // Initialized before the ad SDK starts, so a config error fails fast and resets busy
            // before any callback is registered.
            DJXSdk.init(ctx, "SDK_Setting.json", DJXSdkConfig.Builder().debug(AppConfig.App.debug).build())
        }.onFailure {
            busy = false
            _state.value = ShortDramaState.Failed
            AppLogger.e("ShortDrama", "短剧 SDK 初始化异常", it)
            return
        }
        // start completes asynchronously, so busy stays true until one of the callbacks below, or
        // startDramaSdk, settles the state.
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                AppLogger.info("ShortDrama", "广告 SDK 就绪，开始 start 短剧 SDK")
                startDramaSdk()
            }
            override fun fail(code: Int, msg: String?) {
                busy = false
                _state.value = ShortDramaState.Failed
                AppLogger.e("ShortDrama", "广告 SDK 初始化失败 code=$code msg=$msg")
            }
        })
    }

    private fun startDramaSdk() {
        runCatching {
            // Runs from the ad SDK success callback; the listener's success flag alone decides
            // Ready versus Failed.
            DJXSdk.start(object : DJXSdk.StartListener {
                override fun onStartComplete(success: Boolean, msg: String?, error: DJXError?) {
                    busy = false
                    _state.value = if (success) ShortDramaState.Ready else ShortDramaState.Failed
                    AppLogger.info("ShortDrama", "短剧 SDK start success=$success msg=$msg err=$error")
                }
            })
        }.onFailure {
            busy = false
            _state.value = ShortDramaState.Failed
            AppLogger.e("ShortDrama", "短剧 SDK start 异常", it)
        }
    }

    /**
     * 账号一变这里要换 ouid 重绑；传空串则解绑。
     */
    fun bindUser(uid: String) {
        // Before Ready the call is dropped, not queued, so the caller must call again after state
        // turns Ready.
        if (_state.value != ShortDramaState.Ready) return
        val normalized = uid.trim()
        // The same uid as already bound, or one whose login is still pending, is a no-op.
        if (normalized == boundUserId) return
        if (normalized.isEmpty()) {
            // Logout is sent only when someone was bound, and boundUserId is cleared first
            // whatever the logout result.
            if (boundUserId != null) {
                boundUserId = null
                runCatching {
                    DJXSdk.service().logout(object : IDJXService.IDJXCallback<DJXUser> {
                        override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                            AppLogger.info("ShortDrama", "短剧账号已解绑")
                        }
                        override fun onError(error: DJXError) {
                            AppLogger.e("ShortDrama", "短剧账号解绑失败 code=${error.code} msg=${error.msg}")
                        }
                    })
                }
            }
            return
        }
        val key = secureKey
        if (key.isNullOrBlank()) {
            AppLogger.e("ShortDrama", "SDK_Setting.json 里没有 secure_key，跳过短剧账号绑定")
            return
        }
        boundUserId = normalized
        runCatching {
            // The sign payload is the secure key, a 16-character nonce, Unix seconds and the ouid;
            // for example, 1700000000123 ms becomes 1700000000.
            val sign = DJXSdk.service().getSignString(
                key,
                randomNonce(),
                System.currentTimeMillis() / 1000,
                hashMapOf("ouid" to normalized),
            )
            DJXSdk.service().login(sign, object : IDJXService.IDJXCallback<DJXUser> {
                override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                    AppLogger.info("ShortDrama", "短剧账号绑定成功 ouid=$normalized")
                }
                override fun onError(error: DJXError) {
                    boundUserId = null // 失败了允许稍后再绑
                    AppLogger.e("ShortDrama", "短剧账号绑定失败 code=${error.code} msg=${error.msg}")
                }
            })
        }.onFailure {
            boundUserId = null
            AppLogger.e("ShortDrama", "短剧账号绑定异常", it)
        }
    }

    fun createDrawWidget(
        freeEpisodes: Int,
        adEpisodes: Int,
        pageListener: IDJXDrawListener? = null,
    ): IDJXWidget? = runCatching {
        // Free episodes are clamped to 0..20. For ad-unlocked episodes per unlock, 0 or a negative
        // value becomes 1 and is then clamped to 1..10, so 15 becomes 10.
        val free = freeEpisodes.coerceIn(0, 20)
        val lockSet = (if (adEpisodes <= 0) 1 else adEpisodes).coerceIn(1, 10)
        val detailConfig = buildDetailConfig(free, lockSet)
        val params = DJXWidgetDrawParams.obtain()
            .adOffset(0)
            .drawContentType(1)
            .drawChannelType(1)
            .hideChannelName(true)
            .dramaFree(free)
            .detailConfig(detailConfig)
            .hideClose(true, null)
            .listener(pageListener)
        DJXSdk.factory().createDraw(params)
    }.onFailure {
        AppLogger.e("ShortDrama", "创建短剧滑滑流失败", it)
    }.getOrNull()

    /**
     * Applies the same clamping as createDrawWidget; for example, (25, -2) yields free 20 and lock
     * set 1.
     */
    fun createDetailConfig(freeEpisodes: Int, adEpisodes: Int): DJXDramaDetailConfig =
        buildDetailConfig(freeEpisodes.coerceIn(0, 20), (if (adEpisodes <= 0) 1 else adEpisodes).coerceIn(1, 10))

    /**
     * Uses common unlock mode with the given free count, passes lockSet to DefaultUnlockListener,
     * and attaches the shared ad and share listeners.
     */
    private fun buildDetailConfig(free: Int, lockSet: Int): DJXDramaDetailConfig =
        DJXDramaDetailConfig
            .obtain(DJXDramaUnlockAdMode.MODE_COMMON, free, DefaultUnlockListener(lockSet))
            // 关闭 SDK 默认解锁弹窗
            .hideRewardDialog(true)
            .adListener(AdTimingListener)
            .listener(DetailShareListener)

    /** 从 assets 的 SDK_Setting.json 读 DJX secure_key，为空则返回 null。 */
    private fun readSecureKey(context: Context): String? = runCatching {
        val json = context.assets.open("SDK_Setting.json").bufferedReader().use { it.readText() }
        // A missing init object throws and yields null through getOrNull; a missing or blank
        // secure_key also maps to null.
        JSONObject(json).getJSONObject("init").optString("secure_key").takeIf { it.isNotBlank() }
    }.onFailure {
        AppLogger.e("ShortDrama", "读取 SDK_Setting.json 失败", it)
    }.getOrNull()

    /** 16 位随机串，用于 getSignString 的 nonce。 */
    private fun randomNonce(): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Each of the 16 characters is drawn independently from 62 alphanumerics.
        return CharArray(16) { chars[Random.nextInt(chars.length)] }.concatToString()
    }
}
