/*
 * Answers the getAuthHeader bridge call by reading AccountManager.currentToken when the call
 * arrives. It puts that value under an Authorization key, passes the object through ok, and hands
 * the string to the callback within handle.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取Auth请求头
 * 方法名: "getAuthHeader"
 */
class GetAuthHeaderHandler : NativeBridgeHandler {
    override fun methodName(): String = "getAuthHeader"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val authHeader = AccountManager.currentToken
        callback(ok(buildJsonObject { put("Authorization", authHeader) }))
    }
}
