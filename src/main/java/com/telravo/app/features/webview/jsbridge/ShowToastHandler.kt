package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 原生 Toast 调起 handler。
 *
 * H5 通过 jsBridge 让原生显示一条 Toast：
 *   window.jsBridge.call('showToast', JSON.stringify({
 *     message: '复制成功',
 *     duration: 'short',  // 可选 'short' / 'long'，默认 'short'
 *   }))
 *
 * 入参：
 *   - message（必填）：要显示的文字
 *   - duration（可选）：'short' / 'long'，默认 'short'
 *
 * 返回：
 *   - ok("shown": true) Toast 已展示
 *   - fail 当 message 为空
 */
class ShowToastHandler : NativeBridgeHandler {
    override fun methodName(): String = "showToast"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val message = readParam(paramsJson, "message")
        if (message.isNullOrBlank()) {
            callback(fail(400, "message 参数不能为空"))
            return
        }
        val durationStr = readParam(paramsJson, "duration") ?: "short"
        // Only the exact string "long" selects the long toast. Any other value, such as "LONG" or
        // "medium", silently falls back to short without an error.
        if (durationStr == "long") {
            AppToast.showLong(message)
        } else {
            AppToast.show(message)
        }
        if (AppConfig.App.debug) {
            println("🔵 [JsBridge] H5 触发 showToast, message=$message, duration=$durationStr")
        }
        // The toast is started synchronously just above, so "shown" is reported right away.
        callback(ok(buildJsonObject {
            put("shown", true)
        }))
    }
}
