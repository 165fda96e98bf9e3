// Stand-in for Pangle ads (com.bytedance.sdk.openadsdk, not served), written from the app's calls
// in features/drama: the SDK starts once initialised, but shows no ad and grants no reward.
package com.bytedance.sdk.openadsdk

import android.content.Context

/** The ad settings; the stand-in shows no ad, so they are taken and not kept. */
class TTAdConfig private constructor() {
    class Builder {
        fun appId(appId: String) = this
        fun appName(appName: String) = this
        fun supportMultiProcess(support: Boolean) = this
        fun debug(debug: Boolean) = this
        fun customController(controller: TTCustomController?) = this
        fun build() = TTAdConfig()
    }
}

/** What the SDK may read from the device; the stand-in reads nothing. */
abstract class TTCustomController {
    open fun isCanUseWifiState(): Boolean = true
    open fun alist(): Boolean = true
    open fun getDevImei(): String? = null
    open fun getMacAddress(): String? = null
    open fun getAndroidId(): String? = null
    open fun userPrivacyConfig(): Map<String?, Any?>? = null
    open fun isCanUseLocation(): Boolean = true
    open fun isCanUseMessage(): Boolean = true
    open fun isCanUsePermissionRecordAudio(): Boolean = true
    open fun isCanUsePhoneState(): Boolean = true
    open fun isCanUseAndroidId(): Boolean = true
}

object TTAdSdk {
    private const val NOT_INITIALIZED = 4000

    @Volatile private var config: TTAdConfig? = null

    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @JvmStatic
    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    /** Fails until [init] has run. */
    @JvmStatic
    fun start(callback: Callback) {
        if (config == null) callback.fail(NOT_INITIALIZED, "not initialized") else callback.success()
    }
}
