// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, not served), written from the app's
// calls under core/push/vendor. No vendor push service is reached: registering sends nothing and
// no regId is ever held, so the app is never handed a token. The receiver base is a plain
// BroadcastReceiver whose callbacks no vendor service calls here.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

object MiPushClient {
    @JvmStatic fun shouldUseMIUIPush(context: Context): Boolean = true

    @JvmStatic fun registerPush(context: Context, appId: String, appKey: String) {}

    @JvmStatic fun getRegId(context: Context): String? = null

    @JvmStatic fun unregisterPush(context: Context) {}
}

class MiPushCommandMessage {
    var commandArguments: List<String>? = null
    var resultCode: Long = 0
}

class MiPushMessage {
    var title: String? = null
    var content: String? = null
    var extra: Map<String, *>? = null
}

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}
}
