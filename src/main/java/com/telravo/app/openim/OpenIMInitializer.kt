/*
 * Starts and stops the IM SDK with the app's IM server settings. init returns whether the SDK
 * started; OpenIMSDKFactory.initPlatform must have run first.
 */
package com.telravo.app.openim

import com.telravo.app.core.config.AppConfig
import com.telravo.app.getPlatform

object OpenIMInitializer {

    /** SDK 数据与日志目录名（应用私有目录下） */
    private const val STORAGE_DIR = "openim"

    fun init(listener: OpenIMConnectionListener): Boolean {
        val config = OpenIMInitConfig(
            apiUrl = AppConfig.OpenIM.apiUrl,
            wsUrl = AppConfig.OpenIM.wsUrl,
            storageDir = STORAGE_DIR,
            platformId = getPlatform().code
        )
        return OpenIMSDKFactory.initSDK(config, listener)
    }

    fun unInit() {
        OpenIMSDKFactory.unInitSDK()
    }
}
