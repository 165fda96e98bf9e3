/*
 * Answers getUserInfo by passing whatever MineApi holds in cachedLocalUserJson to ok and sending
 * the result straight to the callback.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.api.MineApi
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok

/**
 * JS → Native: 获取用户信息
 * 方法名: "getUserInfo"
 */
class GetUserInfoHandler : NativeBridgeHandler {
    override fun methodName(): String = "getUserInfo"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        callback(ok(MineApi.cachedLocalUserJson))
    }
}
