// Stand-in for Douyin Pay (com.ss.android.dypay, not served), written from DouyinPay.kt's calls.
// No payment is made here: every pay() answers cancelled (resultCode 1), never paid.
package com.ss.android.dypay.api

import android.app.Activity
import android.content.Context

fun interface IDyPayResultCallback {
    fun onResult(result: Map<String, String>)
}

class DyPay(private val activity: Activity) {

    fun pay(payInfo: Map<String, String>, callback: IDyPayResultCallback, showLoading: Boolean) {
        callback.onResult(mapOf("resultCode" to "1", "errorMsg" to "支付已取消"))
    }

    companion object {
        @Volatile private var appId: String? = null

        @JvmStatic fun setAppId(appId: String) {
            this.appId = appId
        }

        @JvmStatic fun getSdkVersion(): String = "stand-in"

        @JvmStatic fun isDyInstalled(context: Context): Boolean = true

        @JvmStatic fun isDypayAppUsable(context: Context): Boolean = true
    }
}
