// Stand-in for the vivo push SDK's receiver base (com.vivo.push, not served): a plain
// BroadcastReceiver whose callbacks the app overrides; no vendor service calls them here.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onReceiveRegId(context: Context, regId: String?) {}
    open fun onNotificationMessageClicked(context: Context, msg: UPSNotificationMessage?) {}
    open fun onForegroundMessageArrived(msg: UPSNotificationMessage?) {}
}
