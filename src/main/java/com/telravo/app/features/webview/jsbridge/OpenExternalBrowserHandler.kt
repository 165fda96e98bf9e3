/*
 * Reads a url from the bridge params and opens it in the system browser. Blank urls, about:blank
 * and urls whose scheme is not http or https are rejected with 400. Otherwise the handler calls
 * PlatformUrlLauncher.openUrl and replies with {opened}. An exception from the launcher is
 * reported as a 500, using its message when it has one.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.PlatformUrlLauncher
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * method: "openExternalBrowser" — 在系统浏览器中打开 url。
 */
class OpenExternalBrowserHandler : NativeBridgeHandler {
    override fun methodName(): String = "openExternalBrowser"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val url = readParam(paramsJson, "url")
        if (url.isNullOrBlank()) {
            callback(fail(400, "url 参数不能为空"))
            return
        }
        if (url == "about:blank") {
            callback(fail(400, "无效的 url"))
            return
        }
        if (!isWebUrl(url)) {
            callback(fail(400, "无效的 url"))
            return
        }
        try {
            val opened = PlatformUrlLauncher.openUrl(url)
            if (AppConfig.App.debug) {
                println("🟢 [JsBridge] " + "H5 触发 openExternalBrowser, url=$url, opened=$opened")
            }
            callback(
                ok(
                    buildJsonObject {
                        put("opened", opened)
                    },
                ),
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [JsBridge] " + "openExternalBrowser 失败: ${e.message}")
            }
            callback(fail(500, e.message ?: "打开外部浏览器失败"))
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = url.trim().substringBefore(':', "").lowercase()
        return scheme == "http" || scheme == "https"
    }
}
