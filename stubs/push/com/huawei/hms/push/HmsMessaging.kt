// Stand-in for Huawei HMS push (com.huawei.hms, not served), written from the app's calls under
// core/push/vendor. No HMS Core is reached: a token request answers with no token. The message
// service is a plain Service whose callbacks no vendor service calls here.
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class HmsMessaging private constructor() {
    fun setAutoInitEnabled(enabled: Boolean) {}

    companion object {
        private val instance = HmsMessaging()
        @JvmStatic fun getInstance(context: Context): HmsMessaging = instance
    }
}

class RemoteMessage(val data: String?)

abstract class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String?) {}
    open fun onTokenError(e: Exception?) {}
    open fun onMessageReceived(message: RemoteMessage?) {}
}
