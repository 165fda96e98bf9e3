/*
 * Handles the H5 "logout" call by running AuthService.logout in a bridge coroutine and replying
 * ok(true) when it returns without throwing.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.AuthService
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.coroutines.launch

/**
 * H5 触发退出登录。
 *
 * 调用 [AuthService.logout]，成功回调 `true`，失败回调 500 + 错误信息。
 */
class LogoutHandler : NativeBridgeHandler {
    override fun methodName(): String = "logout"
    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        bridgeScope.launch {
            try {
                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] H5 触发 logout")
                }
                AuthService.logout()
                // The success reply is sent only after logout returns, so H5 never receives true
                // while logout is still running.
                callback(ok(true))
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [JsBridge] logout 失败: ${e.message}")
                }
                // Any exception becomes a 500 reply. If the exception has no message, the fixed
                // fallback text is sent instead.
                callback(fail(500, e.message ?: "退出登录失败"))
            }
        }
    }
}
