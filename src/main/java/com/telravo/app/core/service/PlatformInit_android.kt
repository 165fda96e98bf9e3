/*
 * Prepares Android for SDK use: a non-Application context throws IllegalArgumentException, OpenIM
 * is initialized first, and then QbSdk pre-initializes with any failure ignored.
 */
package com.telravo.app.core.service

import android.app.Application
import com.telravo.app.openim.OpenIMSDKFactory
import com.tencent.smtt.sdk.QbSdk

fun preInitPlatform(context: Any?) {
    val application = context as? Application
        ?: throw IllegalArgumentException("Android requires Application context")
    OpenIMSDKFactory.initPlatform(application)

    runCatching {
        QbSdk.preInit(application)
    }
}
