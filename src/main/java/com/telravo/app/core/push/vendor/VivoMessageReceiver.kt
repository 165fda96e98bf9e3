/*
 * Receives vivo push SDK callbacks and routes each one to the app's push code without keeping any
 * state of its own. Registration IDs go to VivoPushService.onTokenReceived. Notification taps are
 * parsed into a PushMessage by VivoPushService and passed to
 * PushManager.onNotificationTappedDirect. Messages that arrive while the app is in the foreground
 * are handed to VivoPushService.showForegroundNotification.
 */
package com.telravo.app.core.push.vendor

import android.content.Context
import android.util.Log
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.push.PushMessage
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 推送消息接收器（继承 OpenClientPushMessageReceiver）
 *
 * - [onReceiveRegId]：收到 SDK 注册后的 regId（Token）→ 交给 [VivoPushService]
 * - [onNotificationMessageClicked]：通知点击 → 解析后交给 PushManager
 * - [onForegroundMessageArrived]：前台消息 → 由 [VivoPushService.showForegroundNotification] 自行发通知
 *
 * @see VivoPushService
 */
class VivoMessageReceiver : OpenClientPushMessageReceiver() {

    companion object {
        private const val TAG = "VivoPush"
    }

    /**
     * 收到 regId（Token）→ 上报给 VivoPushService。
     */
    override fun onReceiveRegId(context: Context, regId: String?) {
        // A null or blank regId is dropped silently and nothing is forwarded.
        if (regId.isNullOrBlank()) return
        Log.i(TAG, "收到 Vivo regId: ${regId.take(8)}...")
        VivoPushService.onTokenReceived(regId)
    }

    /**
     * 处理通知点击回调
     *
     * 未能解析出 PushMessage 时交由 Intent 路径处理。
     */
    override fun onNotificationMessageClicked(context: Context, msg: UPSNotificationMessage?) {
        val params = msg?.params
        Log.i(TAG, "通知点击回调: params=$params skipType=${msg?.skipType} skipContent=${msg?.skipContent} targetContent=${msg?.targetContent} title=${msg?.title}")
        // 优先从 params Map 解析结构化 PushMessage
        val pushMessage = VivoPushService.pushMessageFromExtras(params)
            // 兜底：从 skipContent / targetContent 解析
            ?: VivoPushService.pushMessageFromRaw(msg?.skipContent, msg?.targetContent)

        if (pushMessage == null) {
            Log.w(TAG, "通知点击回调未携带可用参数，交由 Intent 路径处理")
            // Nothing reaches PushManager from this callback in that case.
            return
        }

        Log.i(TAG, "点击回调解析成功 target=${pushMessage.target} cid=${pushMessage.conversationId} roomId=${pushMessage.roomId} inviterId=${pushMessage.inviterId}")
        PushManager.onNotificationTappedDirect(pushMessage)
    }

    /**
     * 前台消息到达回调
     *
     * 把收到的 UPSNotificationMessage 交给 [VivoPushService.showForegroundNotification] 自行发通知。
     */
    override fun onForegroundMessageArrived(msg: UPSNotificationMessage?) {
        // A null message is ignored without logging.
        val message = msg ?: return
        Log.i(TAG, "前台消息到达(SDK 不展示通知，改由应用自弹): title=${message.title} params=${message.params}")
        VivoPushService.showForegroundNotification(message)
    }
}
