/*
 * Runs WeChat SendAuth login as one suspend call. login checks initialization and install state,
 * then sends the request. It suspends on a CompletableDeferred until deliverResult completes it.
 * The companion holds the application context and current, the manager whose login is waiting.
 * Both pending and current are cleared in finally.
 */
package com.telravo.app.core.thirdparty

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred

/**
 * 微信授权登录：拉起微信 SendAuth，结果由 WXEntryActivity 经 [deliverResult] 交回，[login] 挂起等待。
 * 需在启动时 [initContext]。
 */
class WeChatLoginManager(private val config: WeChatLoginConfig) {

    /**
     * Created and registered on first access. Throws IllegalStateException with this message if
     * initContext has not run, including when isInstalled is called first.
     */
    val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(checkNotNull(appContext) { "WeChatLoginManager 未初始化" }, config.appId, true)
            .also { it.registerApp(config.appId) }
    }

    private var pending: CompletableDeferred<WeChatLoginResult>? = null

    /** 是否装有微信 */
    fun isInstalled(): Boolean = wxApi.isWXAppInstalled

    suspend fun login(): WeChatLoginResult {
        // Checked before touching wxApi so the lazy builder cannot throw from login.
        if (appContext == null) return WeChatLoginResult.Error("微信登录未初始化")
        if (!wxApi.isWXAppInstalled) return WeChatLoginResult.Error("未安装微信")
        val deferred = CompletableDeferred<WeChatLoginResult>()
        // Set before sendReq so an immediate callback still finds the deferred.
        pending = deferred
        current = this
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login_${System.currentTimeMillis()}"
        }
        // A false return means the request was not sent, so nothing waits.
        if (!wxApi.sendReq(req)) {
            pending = null
            return WeChatLoginResult.Error("拉起微信失败")
        }
        return try {
            deferred.await()
        } finally {
            pending = null
            // Leaves current alone when another manager's login has replaced it.
            if (current === this) current = null
        }
    }

    /** WXEntryActivity 回传授权结果 */
    fun deliverResult(result: WeChatLoginResult) {
        // The first result wins; repeats are ignored.
        pending?.complete(result)
    }

    companion object {
        private var appContext: Context? = null

        /** 正在等待授权结果的登录请求 */
        @Volatile
        var current: WeChatLoginManager? = null
            private set

        fun initContext(context: Context) {
            appContext = context.applicationContext
        }
    }
}
