package com.telravo.app.features.drama

import com.bytedance.sdk.openadsdk.TTCustomController

/**
 * [TTCustomController] that denies the SDK access to device identifiers,
 * location, messages, audio recording, phone state and Wi-Fi state.
 */
internal object ShortDramaPrivacyController : TTCustomController() {
    /**
     * Built once, so userPrivacyConfig returns the same map instance on every call.
     */
    private val privacyConfig: Map<String?, Any?> = mapOf("motion_info" to "0")

    override fun isCanUseWifiState(): Boolean = false
    override fun alist(): Boolean = false
    /**
     * These identifier getters return null, so no IMEI, MAC address or Android ID is supplied
     * here.
     */
    override fun getDevImei(): String? = null
    override fun getMacAddress(): String? = null
    override fun getAndroidId(): String? = null
    override fun userPrivacyConfig(): Map<String?, Any?> = privacyConfig
    override fun isCanUseLocation(): Boolean = false
    override fun isCanUseMessage(): Boolean = false
    override fun isCanUsePermissionRecordAudio(): Boolean = false
    override fun isCanUsePhoneState(): Boolean = false
    override fun isCanUseAndroidId(): Boolean = false
}
