/*
 * Tries auto-login on foreground; any non-Success result logs a warning and falls back to IM
 * session recovery.
 */
package com.telravo.app

import com.telravo.app.core.service.AuthService
import com.telravo.app.core.util.AppLogger

suspend fun autoLoginOnForeground() {
    val loginResult = AuthService.autoLogin()
    // Only the Success subtype counts as logged in; every other LoginResult goes to recovery.
    if (loginResult is AuthService.LoginResult.Success) {
        AppLogger.d("App") { "AppForeground autoLogin 成功" }
    } else {
        AppLogger.w("App") { "AppForeground autoLogin 失败，尝试刷新 IM token 重连" }
        recoverImSession("AppForeground(autoLogin 失败)")
    }
}
