/*
 * Receives HMS Core callbacks and hands them to HuaweiPushService. A non-blank token goes to
 * onTokenReceived, which caches it and notifies the registered callback. Each pass-through
 * message's data string goes to showForegroundNotification, which parses it and may post a local
 * notification.
 */
package com.telravo.app.core.push.vendor

import android.util.Log

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * 华为推送回调服务。
 *
 * 承载 [onNewToken] 等回调，通过 [HuaweiPushService.onTokenReceived] 转发给上层。
 */
class HuaweiMessageService : HmsMessageService() {

    companion object {
        private const val TAG = "HuaweiPush"
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "═══ HuaweiMessageService onCreate() 已加载 ═══")
    }

    override fun onNewToken(token: String?) {
        if (token.isNullOrBlank()) {
            Log.w(TAG, "收到空 pushToken")
            return
        }
        Log.i(TAG, "收到华为 pushToken(Service): ${token.take(8)}...")
        HuaweiPushService.onTokenReceived(token)
    }

    override fun onTokenError(e: Exception?) {
        Log.e(TAG, "onTokenError: ${e?.message}", e)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        // 透传：data 为 JSON 字典字符串，交由 HuaweiPushService 解析并自行展示通知。
        val dataJson = message?.data
        // The log keeps at most 200 characters. A null message or null data is still passed on,
        // and showForegroundNotification drops it.
        Log.i(TAG, "收到透传消息: ${dataJson?.take(200)}")
        HuaweiPushService.showForegroundNotification(applicationContext, dataJson)
    }
}
