/*
 * Runs Douyin authorization as one suspend call. login first initializes the SDK with this
 * config's key. It then sends an authorization request from the current activity and suspends on a
 * CompletableDeferred until deliverResult completes it. The companion holds process-wide state:
 * the application context, the last client key, the key the SDK was initialized with, and current,
 * the manager whose login is waiting. pending and current are cleared in finally, whether the wait
 * completes or is cancelled.
 */
package com.telravo.app.core.thirdparty

import android.content.Context
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.telravo.app.core.permission.PermissionManager
import kotlinx.coroutines.CompletableDeferred

/**
 * 抖音授权登录：拉起抖音授权页，结果由 DouYinEntryActivity 经 [deliverResult] 交回，[login] 挂起等待。
 * 需在启动时 [initContext]。
 */
class DouyinLoginManager(private val config: DouyinLoginConfig) {

    /**
     * Null when nothing waits, so a late or repeated deliverResult does nothing.
     */
    private var pending: CompletableDeferred<DouyinLoginResult>? = null

    /** 是否装有抖音 */
    fun isInstalled(): Boolean =
        PermissionManager.currentActivity()?.let { DouYinOpenApiFactory.create(it)?.isAppInstalled() } == true

    suspend fun login(): DouyinLoginResult {
        // ensureSdkInitialized reads only the companion key, not config, so the key must be
        // written first.
        clientKey = config.clientKey
        ensureSdkInitialized()
        // Both early errors return before pending or current are touched.
        val activity = PermissionManager.currentActivity() ?: return DouyinLoginResult.Error("抖音登录初始化异常，请返回重试")
        val api = DouYinOpenApiFactory.create(activity) ?: return DouyinLoginResult.Error("抖音登录初始化异常，请返回重试")
        val deferred = CompletableDeferred<DouyinLoginResult>()
        // Set before authorize so a result that arrives right after the launch finds a deferred to
        // complete.
        pending = deferred
        current = this
        val request = Authorization.Request().apply {
            scope = "user_info"
            // The millisecond timestamp makes the state differ between calls.
            state = "douyin_login_${System.currentTimeMillis()}"
        }
        // A refused launch returns at once without suspending.
        if (!api.authorize(request)) {
            pending = null
            return DouyinLoginResult.Error("拉起抖音失败")
        }
        return try {
            // Cancelling the caller throws here, and finally still runs.
            deferred.await()
        } finally {
            pending = null
            // The identity check skips clearing when another manager's login has since taken
            // current.
            if (current === this) current = null
        }
    }

    /** DouYinEntryActivity 回传授权结果 */
    fun deliverResult(result: DouyinLoginResult) {
        // Only the first completion counts; later calls return false and change nothing.
        pending?.complete(result)
    }

    companion object {
        private var appContext: Context? = null

        /** 最近一次登录使用的 clientKey，回调 Activity 据此补初始化 SDK */
        private var clientKey: String = ""

        /**
         * Null until the first initialization.
         */
        private var initializedKey: String? = null

        /** 正在等待授权结果的登录请求 */
        @Volatile
        var current: DouyinLoginManager? = null
            private set

        fun initContext(context: Context) {
            // Keeps the application context so no activity is held by the companion.
            appContext = context.applicationContext
        }

        /** SDK 以 clientKey 初始化一次；clientKey 变化时重新初始化 */
        fun ensureSdkInitialized() {
            // An empty key skips init, and so does an unchanged key. For example, key A then key B
            // initializes twice, and B again does nothing.
            if (clientKey.isEmpty() || initializedKey == clientKey) return
            DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
            initializedKey = clientKey
        }
    }
}
