/*
 * Answers getServerUserId with AccountManager.getCurrentServerUserId() under the userId key. The
 * same value appears in the getLoginStatus reply, so this is the narrower call for pages that need
 * only the id.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JS → Native: 获取userId
 * 方法名: "getServerUserId"
 */
class GetServerUserIdHandler : NativeBridgeHandler {
    override fun methodName(): String = "getServerUserId"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val userId = AccountManager.getCurrentServerUserId()
        callback(ok(buildJsonObject { put("userId", userId) }))
    }
}
