/*
 * Answers getToken with AccountManager.currentToken under a token key. It is the same value that
 * getAuthHeader returns under Authorization; only the key name differs between the two replies.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取Token
 * 方法名: "getToken"
 */
class GetTokenHandler : NativeBridgeHandler {
    override fun methodName(): String = "getToken"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val token = AccountManager.currentToken
        callback(ok(buildJsonObject { put("token", token) }))
    }
}
