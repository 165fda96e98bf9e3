/*
 * Same foreground auto-login flow, but logged and tagged as a reconnect; non-Success results fall
 * back to IM session recovery.
 */
package com.telravo.app

import com.telravo.app.core.service.AuthService
import com.telravo.app.core.util.AppLogger

suspend fun autoLoginOnForegroundReconnect() {
    val loginResult = AuthService.autoLogin()
    if (loginResult is AuthService.LoginResult.Success) {
        AppLogger.d("App") { "AppForeground autoLogin 重连成功" }
    } else {
        AppLogger.w("App") { "AppForeground autoLogin 重连失败，尝试刷新 IM token 重连" }
        recoverImSession("AppForeground(autoLogin 重连失败)")
    }
}
