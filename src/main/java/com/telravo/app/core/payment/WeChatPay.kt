/*
 * Lets a coroutine start a WeChat payment and suspend until its result arrives. pay builds the
 * IWXAPI lazily through ensureApi, which needs initContext to have run first. It then checks that
 * WeChat is installed, parses the backend JSON into a PayReq, parks its continuation in one shared
 * slot and sends the request. deliverResult is called when the result comes back; it empties that
 * slot and resumes the waiting coroutine. Only one pending payment is held at a time.
 */
package com.telravo.app.core.payment

import android.content.Context

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * 微信支付 SDK 封装
 *
 * 使用方式：
 * 1. 在初始化时调用 [initContext]
 * 2. 将 payPayload JSON 传入 [pay] 发起调起
 */
object WeChatPay {

    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    private var wxApi: IWXAPI? = null
    private var appContext: Context? = null

    /** 等待支付结果回调的 continuation */
    private var pendingContinuation: CancellableContinuation<WeChatPayResult>? = null

    /** 初始化时调用，保存 ApplicationContext */
    fun initContext(context: Context) {
        appContext = context.applicationContext
    }

    /** 延迟初始化 wxApi，优先使用传入的 context，否则使用 appContext */
    fun ensureApi(context: Context? = null): IWXAPI? {
        // Once the API is created it is cached, and any context passed later is ignored.
        if (wxApi != null) return wxApi
        // An explicit context is used before the stored one, reduced to its application context
        // either way.
        val ctx = context?.applicationContext ?: appContext
        // With no context from either source this returns null, and pay turns that into the "not
        // initialized" failure.
        if (ctx == null) return null
        wxApi = WXAPIFactory.createWXAPI(ctx, APP_ID, true).apply {
            registerApp(APP_ID)
        }
        return wxApi
    }

    /**
     * 发起微信支付调起
     * @param payPayload 后端返回的 payPayload JSON 字符串
     * @return [WeChatPayResult]
     */
    suspend fun pay(payPayload: String): WeChatPayResult = suspendCancellableCoroutine { cont ->
        val api = ensureApi()
        // These early exits resume straight away without filling the slot, so deliverResult has
        // nothing to resume for them.
        if (api == null) {
            if (AppConfig.App.debug) println("🟡 [WeChatPay] IWXAPI 未初始化，无法发起支付")
            cont.resume(WeChatPayResult.Failed("支付模块未初始化"))
            return@suspendCancellableCoroutine
        }
        if (!api.isWXAppInstalled) {
            cont.resume(WeChatPayResult.Failed("未安装微信"))
            return@suspendCancellableCoroutine
        }

        val req = parsePayReq(payPayload)
        if (req == null) {
            // Only the first 200 characters of the payload are logged.
            if (AppConfig.App.debug) println("🟡 [WeChatPay] payPayload 解析失败: ${payPayload.take(200)}")
            cont.resume(WeChatPayResult.Failed("支付参数解析失败"))
            return@suspendCancellableCoroutine
        }

        // 注册续体，供支付结果回调时 resume
        pendingContinuation = cont

        // An exception thrown by sendReq is treated the same as a false return.
        val sent = try {
            api.sendReq(req)
        } catch (e: Exception) {
            AppLogger.e("WeChatPay", "调起微信支付异常", e)
            false
        }
        if (AppConfig.App.debug) println("🟢 [WeChatPay] sendReq returned: $sent")

        // The slot is cleared before resuming, so a later deliverResult cannot resume a
        // continuation that has already finished.
        if (!sent) {
            pendingContinuation = null
            cont.resume(WeChatPayResult.Failed("无法唤起微信，请检查微信版本"))
        }

        // The slot is cleared only if it still holds this continuation, so cancelling does not
        // drop a newer payment's continuation.
        cont.invokeOnCancellation {
            if (pendingContinuation === cont) pendingContinuation = null
        }
    }

    /**
     * 支付结果回调时调用，将支付结果传回等待的协程。
     */
    internal fun deliverResult(result: WeChatPayResult) {
        // The slot is read and emptied before resuming, so duplicate or late callbacks find null
        // and do nothing.
        val cont = pendingContinuation
        pendingContinuation = null
        cont?.resume(result)
    }

    private fun parsePayReq(payPayload: String): PayReq? {
        return try {
            val json = JSONObject(payPayload)
            val appId = json.optString("appid")
            val prepayId = json.optString("prepayid")
            val sign = json.optString("sign")
            // optString returns an empty string for missing keys, so a payload without appid,
            // prepayid or sign yields null. Other absent fields become empty strings.
            if (appId.isEmpty() || prepayId.isEmpty() || sign.isEmpty()) {
                null
            } else {
                PayReq().apply {
                    this.appId = appId
                    partnerId = json.optString("partnerid")
                    this.prepayId = prepayId
                    packageValue = json.optString("package")
                    nonceStr = json.optString("noncestr")
                    timeStamp = json.optString("timestamp")
                    this.sign = sign
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [WeChatPay] 解析 payPayload 异常: ${e.message}")
            null
        }
    }
}
