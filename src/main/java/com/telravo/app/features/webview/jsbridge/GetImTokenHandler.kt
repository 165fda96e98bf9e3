/*
 * Answers getImToken with AccountManager.currentImToken as it stands at call time. The value is
 * put under the imToken key, wrapped by ok, and handed to the callback before handle returns.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取IM认证Token
 * 方法名: "getImToken"
 */
class GetImTokenHandler : NativeBridgeHandler {
    override fun methodName(): String = "getImToken"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val imToken = AccountManager.currentImToken
        callback(ok(buildJsonObject { put("imToken", imToken) }))
    }
}
