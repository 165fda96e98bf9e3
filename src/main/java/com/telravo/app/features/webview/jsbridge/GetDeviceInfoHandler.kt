/*
 * Answers getDeviceInfo by building one JSON object from fixed app fields, values read from
 * getPlatform(), and the id from DeviceInfo. The object is passed through ok and the result goes
 * to the callback.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import com.telravo.app.getPlatform
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取设备信息
 * 方法名: "getDeviceInfo"
 */
class GetDeviceInfoHandler : NativeBridgeHandler {
    override fun methodName(): String = "getDeviceInfo"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val platform = getPlatform()
        callback(ok(buildJsonObject {
            // 应用版本信息
            put("appVersion", "4.0.0")
            // The version name, version code and app name are literals here, so they change only
            // when this code is edited.
            put("appVersionCode", 1)
            put("appName", "荟音")
            // 平台设备信息
            put("platform", platform.getDeviceHeader())
            put("platformCode", platform.code)
            put("platformName", platform.getPlatformName())
            // systemVersion comes from platform.name, while platformName comes from
            // getPlatformName(), so the two keys may differ.
            put("systemVersion", platform.name)
            put("deviceId", DeviceInfo.getDeviceId())
        }))
    }
}
