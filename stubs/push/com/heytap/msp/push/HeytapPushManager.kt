// Stand-in for the OPPO (heytap msp) push SDK (com.heytap.msp.push, not served), written from
// OppoPushService's calls. No vendor push service is reached: register answers with a failure
// code and no register id.
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService

object HeytapPushManager {
    private const val NO_SERVICE = -1
    private var callback: ICallBackResultService? = null

    @JvmStatic fun init(context: Context, debug: Boolean) {}

    @JvmStatic fun isSupportPush(context: Context): Boolean = true

    @JvmStatic fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
        this.callback = callback
        callback.onRegister(NO_SERVICE, null)
    }

    @JvmStatic fun unRegister() {
        callback?.onUnRegister(0)
        callback = null
    }
}
