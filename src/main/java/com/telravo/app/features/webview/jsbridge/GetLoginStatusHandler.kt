/*
 * Answers getLoginStatus with three separate AccountManager reads: the login flag, the server user
 * id and the phone. They are combined into one JSON object under loggedIn, userId and phone,
 * wrapped by ok, and passed to the callback before handle returns.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取登录状态
 * 方法名: "getLoginStatus"
 */
class GetLoginStatusHandler : NativeBridgeHandler {
    override fun methodName(): String = "getLoginStatus"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val isLogin = AccountManager.isLoggedIn()
        val userId = AccountManager.getCurrentServerUserId()
        val phone = AccountManager.getCurrentPhone()
        callback(ok(buildJsonObject {
            put("loggedIn", isLogin)
            put("userId", userId)
            put("phone", phone)
        }))
    }
}
