/*
 * Bridges a payment SDK into a coroutine: bindActivity stores the Activity weakly and sets the app
 * id, then pay suspends until the SDK's Map callback arrives and maps it to a DouyinPayResult. pay
 * checks the bound Activity, app support, the payload and any pending payment in that order,
 * resuming with Failed at the first check that fails. The shared pendingContinuation links pay to
 * its callback and is cleared when the callback, an exception or cancellation ends the wait.
 */
package com.telravo.app.core.payment

import android.app.Activity
import android.content.Context
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.ss.android.dypay.api.IDyPayResultCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * 抖音支付 SDK 的 Kotlin 桥接：把 Map 回调转成 suspend 风格的 [DouyinPayResult]。
 *
 * 调用 [pay] 之前必须先 [bindActivity]。
 */
object DouyinPay {

    /**
     * Held weakly so the Activity can still be collected; once it is, pay fails as not initialized
     * until bindActivity runs again.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Only one payment can be pending at a time. A second pay call made while one is pending
     * fails at once.
     */
    private var pendingContinuation: CancellableContinuation<DouyinPayResult>? = null

    /** 绑定发起支付所用的 Activity，并设置抖音支付 AppId */
    fun bindActivity(activity: Activity) {
        activityRef = WeakReference(activity)
        // Any Throwable from the SDK here is only logged, so the Activity stays bound even if
        // setup fails.
        try {
            com.ss.android.dypay.api.DyPay.setAppId("YOUR_DOUYIN_APP_ID")
            if (AppConfig.App.debug) println("🟢 [DouyinPay] 抖音支付 SDK 就绪, sdkVersion=${com.ss.android.dypay.api.DyPay.getSdkVersion()}, appId=YOUR_DOUYIN_APP_ID")
        } catch (e: Throwable) {
            AppLogger.e("DouyinPay", "DyPay.setAppId 失败", e)
        }
    }

    /**
     * 唤起抖音支付。
     *
     * @param payPayload JSON 格式的支付参数
     * @return 支付结果（用户主动取消也算 Failed）
     */
    suspend fun pay(payPayload: String): DouyinPayResult = suspendCancellableCoroutine { cont ->
        val activity = activityRef?.get()
        if (activity == null) {
            if (AppConfig.App.debug) println("🟡 [DouyinPay] Activity 未初始化，无法发起支付")
            cont.resume(DouyinPayResult.Failed("支付模块未初始化"))
            return@suspendCancellableCoroutine
        }

        val appCtx = activity.applicationContext
        // When the app can't pay, the install check picks the message: installed means the version
        // is too old, otherwise it is missing.
        if (!isDypayAppUsable(appCtx)) {
            cont.resume(
                DouyinPayResult.Failed(
                    if (isDyInstalled(appCtx)) "当前抖音版本不支持支付，请升级抖音" else "未安装抖音"
                )
            )
            return@suspendCancellableCoroutine
        }

        val payMap = parsePayInfo(payPayload)
        if (payMap == null) {
            if (AppConfig.App.debug) println("🟡 [DouyinPay] payPayload 解析失败: ${payPayload.take(200)}")
            cont.resume(DouyinPayResult.Failed("支付参数解析失败"))
            return@suspendCancellableCoroutine
        }

        if (pendingContinuation?.isActive == true) {
            cont.resume(DouyinPayResult.Failed("请勿重复拉起支付"))
            return@suspendCancellableCoroutine
        }

        // Stored before the SDK call so a callback fired synchronously inside dyPay.pay still
        // finds it.
        pendingContinuation = cont
        val callback = IDyPayResultCallback { result ->
            if (AppConfig.App.debug) println("🟢 [DouyinPay] 支付回调: $result")
            // The identity check ignores a callback whose wait has already ended, for example
            // after cancellation cleared the slot.
            if (pendingContinuation === cont) {
                pendingContinuation = null
                cont.resume(parseResult(result))
            }
        }

        try {
            val dyPay = com.ss.android.dypay.api.DyPay(activity)
            dyPay.pay(payMap, callback, true)
        } catch (e: Exception) {
            AppLogger.e("DouyinPay", "调起抖音支付异常", e)
            // Clearing the slot lets a later pay call proceed instead of failing as a duplicate.
            pendingContinuation = null
            cont.resume(DouyinPayResult.Failed("支付异常: ${e.message}"))
        }

        cont.invokeOnCancellation {
            // 协程被取消时清理引用
            pendingContinuation = null
        }
    }

    /**
     * Any Throwable counts as false, which pay turns into a Failed result.
     */
    private fun isDyInstalled(ctx: Context): Boolean {
        return try {
            com.ss.android.dypay.api.DyPay.isDyInstalled(ctx)
        } catch (e: Throwable) {
            if (AppConfig.App.debug) println("🟡 [DouyinPay] isDyInstalled 异常: ${e.message}")
            false
        }
    }

    private fun isDypayAppUsable(ctx: Context): Boolean {
        return try {
            com.ss.android.dypay.api.DyPay.isDypayAppUsable(ctx)
        } catch (e: Throwable) {
            if (AppConfig.App.debug) println("🟡 [DouyinPay] isDypayAppUsable 异常: ${e.message}")
            false
        }
    }

    /**
     * 把 payPayload 解析为 SDK 所需的 Map：
     * - appid / partnerid / prepayid / noncestr / timestamp / sign 任一缺失或为空 → 返回 null
     * - package 值不等于 "Sign=DYPay" → 仍允许起调，只打印 debug 日志
     */
    private fun parsePayInfo(payPayload: String): Map<String, String>? {
        return try {
            val json = JSONObject(payPayload)
            val keys = json.keys()
            // Every key is kept and optString turns non-string values into text, e.g. timestamp
            // 12345 becomes "12345".
            val map = keys.asSequence().associateWith { json.optString(it) }
            val required = listOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign")
            // isNullOrEmpty treats a missing key and an empty value alike.
            val missing = required.filter { map[it].isNullOrEmpty() }
            if (missing.isNotEmpty()) {
                if (AppConfig.App.debug) println("🟡 [DouyinPay] payPayload 缺字段: $missing")
                return null
            }
            if (map["package"] != "Sign=DYPay") {
                if (AppConfig.App.debug) println("🟡 [DouyinPay] package 期望 Sign=DYPay，实际 ${map["package"]}")
            }
            map
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [DouyinPay] 解析 payPayload 异常: ${e.message}")
            null
        }
    }

    private fun parseResult(result: Map<String, String>): DouyinPayResult {
        // A missing or non-numeric resultCode becomes null and falls to the else branch.
        val code = result["resultCode"]?.toIntOrNull()
        val msg = result["errorMsg"]?.takeIf { it.isNotBlank() }
        return when (code) {
            0 -> DouyinPayResult.Success
            1 -> DouyinPayResult.Failed("用户取消支付")
            3 -> DouyinPayResult.Failed("支付结果确认中，请稍后查看")
            // For 103 and else, a non-blank errorMsg replaces the default text; codes 0, 1 and 3
            // ignore it.
            103 -> DouyinPayResult.Failed(msg ?: "请勿重复拉起支付")
            else -> DouyinPayResult.Failed(msg ?: "支付失败")
        }
    }
}
