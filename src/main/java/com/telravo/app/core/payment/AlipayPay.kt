/*
 * Starts an Alipay app payment for a signed order string and maps the SDK's status code to an
 * AlipayPayResult. bindActivity must run first, because pay reads the weakly held Activity. pay
 * then runs the blocking SDK call off the main thread and turns any exception into Failed.
 */
package com.telravo.app.core.payment

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝 APP 支付入口。
 *
 * 使用方式：
 *  1. 先调用 [bindActivity] 绑定当前 Activity。
 *  2. 调用 `AlipayPay.pay(payPayload)`，结果以 [AlipayPayResult] 返回。
 */
object AlipayPay {

    /**
     * Held weakly so the singleton does not keep a destroyed Activity alive. It stays null until
     * bindActivity runs and reads as null once the Activity is collected.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun bindActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * 异步调用支付宝 SDK 拉起支付；suspend 直到用户在支付页操作完成。
     */
    suspend fun pay(payPayload: String): AlipayPayResult {
        val activity = activityRef?.get() ?: return AlipayPayResult.Failed("Activity 未初始化")

        if (AppConfig.App.debug) {
            println("🟢 [AlipayPay] payPayload length=${payPayload.length}, first200=${payPayload.take(200)}")
        }

        // payV2 blocks until the user leaves the payment page, so it runs on the IO dispatcher
        // while the caller suspends.
        return withContext(Dispatchers.IO) {
            try {
                val payTask = PayTask(activity)
                val payResult = payTask.payV2(payPayload, true)

                val resultStatus = payResult["resultStatus"]
                if (AppConfig.App.debug) {
                    println("🟢 [AlipayPay] 支付返回: resultStatus=$resultStatus, result=${payResult["result"]}, memo=${payResult["memo"]}")
                }

                // Only 9000 counts as Success. 8000 (still being confirmed) is also reported as
                // Failed, and unknown codes use the SDK memo or a generic message.
                when (resultStatus) {
                    "9000" -> AlipayPayResult.Success
                    "8000" -> AlipayPayResult.Failed("支付结果确认中，请稍后查看")
                    "6001" -> AlipayPayResult.Failed("用户取消支付")
                    "6002" -> AlipayPayResult.Failed("网络连接失败")
                    else   -> AlipayPayResult.Failed(payResult["memo"] ?: "支付失败")
                }
            } catch (e: Exception) {
                AppLogger.e("AlipayPay", "支付异常", e)
                AlipayPayResult.Failed("支付异常: ${e.message}")
            }
        }
    }
}
