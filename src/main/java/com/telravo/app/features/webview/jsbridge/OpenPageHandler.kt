package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * method: "openPage" — 根据 page/params 从 pageRegistry 查找页面后推入导航栈。
 *
 * 特殊规则：page="search" 时先通过 GuestGate 检查登录，未通过则不跳转直接返回。
 */
class OpenPageHandler : NativeBridgeHandler {
    override fun methodName(): String = "openPage"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        try {
            // Empty params text parses as an empty object, and malformed JSON goes to the 500
            // branch.
            val params = bridgeJson.parseToJsonElement(paramsJson.takeIf { it.isNotEmpty() } ?: "{}").jsonObject
            val page = params.str("page").trim()
            val extraUrl = params.strOrNull("url")
            // 未指定 page 但带有 url 时默认打开 webview
            val resolvedPage = when {
                page.isNotEmpty() -> page
                extraUrl.isNullOrEmpty() -> ""
                else -> "webview"
            }
            if (resolvedPage == "search") {
                if (!GuestGate.requireLogin(GuestAction.Search)) {
                    // When login is refused, no navigation happens, but the page still gets an ok
                    // result naming the page.
                    callback(ok(buildJsonObject { put("page", resolvedPage) }))
                    return
                }
            }
            val creator = pageRegistry[resolvedPage]
            if (creator == null) {
                if (AppConfig.App.debug) {
                    println("🟡 [JsBridge] " + "openPage 未知页面: '$resolvedPage' (registered=${pageRegistry.keys})")
                }
                callback(fail(404, "Unknown page: $resolvedPage"))
                return
            }
            // A nested "params" object goes to the creator; otherwise the whole top-level object,
            // including page and url, is passed.
            val rawParams = params["params"] as? JsonObject ?: params
            val screen = creator(rawParams)
            if (screen == null) {
                callback(fail(400, "Invalid params for page: $resolvedPage"))
                return
            }
            // The push happens on the main dispatcher, and the ok callback is sent only after it,
            // from that coroutine.
            bridgeScope.launch(Dispatchers.Main) {
                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] " + "H5 openPage → $resolvedPage")
                }
                AppNavigator.push(screen)
                callback(ok(buildJsonObject { put("page", resolvedPage) }))
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [JsBridge] " + "openPage 异常: ${e.message}")
            }
            callback(fail(500, e.message ?: "openPage 失败"))
        }
    }
}
