/*
 * Stub whose login() always returns an AppleLoginResult.Error message and whose isAvailable()
 * always reports false.
 */
package com.telravo.app.core.thirdparty

/** Android 平台不支持 Apple 登录，空实现 */
class AppleLoginManager {
    suspend fun login(): AppleLoginResult =
        AppleLoginResult.Error("Apple ID 登录仅在 iOS 设备上可用")

    fun isAvailable(): Boolean = false
}
