/*
 * Answers the H5 "goBack" bridge call by popping one level off AppNavigator on the main thread and
 * replying with the popped value.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.ok
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * H5 主动要求返回上一页。
 *
 * 走 [AppNavigator.pop]，让 Compose 栈弹一层。
 */
class GoBackHandler : NativeBridgeHandler {
    override fun methodName(): String = "goBack"
    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        // The Main dispatcher keeps the navigator pop on the UI thread. The reply is sent from
        // inside the coroutine, so it can arrive after handle has already returned.
        bridgeScope.launch(Dispatchers.Main) {
            val popped = AppNavigator.pop()
            if (AppConfig.App.debug) {
                println("🟢 [JsBridge] H5 触发 goBack, popped=$popped")
            }
            callback(ok(buildJsonObject { put("popped", popped) }))
        }
    }
}
