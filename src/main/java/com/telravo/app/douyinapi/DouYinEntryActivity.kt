/*
 * Receives the Douyin open-platform callback intent, hands it to the SDK, and turns the SDK's
 * response or error callback into a DouyinLoginResult. Each result goes through deliver() to
 * whatever login request DouyinLoginManager currently holds. Every path through onCreate, onReq,
 * onResp and onErrorIntent ends in finish(). Diagnostics go both to logcat and to an appended file
 * in the app's own storage.
 */
package com.telravo.app.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.telravo.app.core.thirdparty.DouyinLoginManager
import com.telravo.app.core.thirdparty.DouyinLoginResult
import java.io.File

/**
 * 抖音开放平台回调入口。
 *
 * 先确保 SDK 已初始化，再创建 [DouYinOpenApi] 处理回调 intent（本 Activity 不展示任何 UI），
 * 在 [IApiEventHandler] 回调中通过 [DouyinLoginManager] 把结果递给等待中的登录请求，然后结束。
 */
class DouYinEntryActivity : Activity(), IApiEventHandler {

    private companion object {
        const val TAG = "DouYinEntry"
    }

    /**
     * Set only in onCreate; onNewIntent uses a safe call, so if creation failed a later intent is
     * simply not handled.
     */
    private var api: DouYinOpenApi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before DouYinOpenApiFactory.create, which depends on the SDK being set up.
        DouyinLoginManager.ensureSdkInitialized()
        api = DouYinOpenApiFactory.create(this)
        // create() 返回 null（SDK 未初始化或 clientKey 为空）时，以 Error 回调告知调用方并结束。
        if (api == null) {
            Log.e(TAG, "create() 返回 null：SDK 未初始化，clientKey 可能为空")
            deliver(DouyinLoginResult.Error("抖音登录初始化异常，请返回重试"))
            finish()
            return
        }
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this callback rather than the
        // one that launched the activity.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.w(TAG, "onReq: $req")
        // Nothing is delivered here, so a waiting login request gets no result from this path.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response still produces an Error, so the waiting caller is not left hanging.
        val response = resp ?: run {
            Log.w(TAG, "onResp: resp == null")
            deliver(DouyinLoginResult.Error("抖音授权失败（空响应），请重试"))
            finish()
            return
        }
        Log.i(TAG, "onResp type=${response.type} errorCode=${response.errorCode} errorMsg=${response.errorMsg}")
        dumpToFile("onResp type=${response.type} errorCode=${response.errorCode} errorMsg=${response.errorMsg}")
        // 2 为授权响应类型，其余类型不处理
        if (response.type != 2) {
            Log.w(TAG, "onResp 非授权类型 type=${response.type}，忽略")
            finish()
            return
        }
        // Branch order matters: a cancel code yields Cancelled even if isSuccess is set. Success
        // needs both isSuccess and the Authorization.Response subtype, and a blank authCode still
        // becomes Error.
        val result = when {
            // 用户取消授权：errorCode == -2
            response.errorCode == -2 -> DouyinLoginResult.Cancelled
            response.isSuccess && response is Authorization.Response -> {
                val code = response.authCode
                if (code.isNullOrBlank()) {
                    DouyinLoginResult.Error(
                        response.errorMsg ?: "抖音授权失败 (${response.errorCode})",
                    )
                } else {
                    DouyinLoginResult.Success(code)
                }
            }
            else -> DouyinLoginResult.Error(
                response.errorMsg ?: "抖音授权失败 (${response.errorCode})",
            )
        }
        deliver(result)
        finish()
    }

    /**
     * 记录 intent 现场（action / data / flags / extras keys），并以 Error 回调告知调用方。
     */
    override fun onErrorIntent(intent: Intent?) {
        val diag = describeIntent(intent)
        Log.e(TAG, "onErrorIntent: $diag")
        dumpToFile("onErrorIntent: $diag")
        // The user-facing message shows the keys set's default toString, while describeIntent
        // joins the keys with commas; values are never included.
        val keys = intent?.extras?.let { "extras=${it.keySet()}" } ?: "extras=空"
        deliver(DouyinLoginResult.Error("抖音回调异常（$keys），请重试"))
        finish()
    }

    private fun describeIntent(intent: Intent?): String {
        if (intent == null) return "intent=空"
        val extras = intent.extras?.let { "extras=${it.keySet().joinToString(",")}" } ?: "extras=空"
        return "action=${intent.action}, data=${intent.data}, flags=${intent.flags}, $extras"
    }

    /** 把诊断追加写进应用目录下的日志文件，写入失败只记日志。 */
    private fun dumpToFile(text: String) {
        try {
            // Falls back to internal filesDir when external app storage is unavailable. Each
            // appended line is prefixed with epoch milliseconds.
            val dir = getExternalFilesDir(null) ?: filesDir
            File(dir, "douyin_callback.log")
                .appendText("${System.currentTimeMillis()} $text\n")
        } catch (t: Throwable) {
            Log.w(TAG, "写回调诊断日志失败", t)
        }
    }

    private fun deliver(result: DouyinLoginResult) {
        // Read once into a local so the null check and the call act on the same instance.
        val current = DouyinLoginManager.current
        if (current != null) {
            current.deliverResult(result)
        } else {
            Log.w(TAG, "没有等待中的登录请求，忽略回调：$result")
        }
    }
}
