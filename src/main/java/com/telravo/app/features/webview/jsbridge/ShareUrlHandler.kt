/*
 * Handles the H5 "shareUrl" bridge call by opening the system share sheet through PlatformShare.
 * It rejects a blank url or "about:blank", uses an empty title when none is given, and passes the
 * url as both link and text. It runs synchronously and reports shared: true, or fail 500 if the
 * share call throws.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.PlatformShare
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 原生分享调起 handler。
 *
 * H5 通过 jsBridge 调起这个方法让原生唤起系统分享面板：
 *   window.jsBridge.call('shareUrl', JSON.stringify({
 *     title: '邀请你来听声音',
 *     url: '<分享链接>',
 *   }))
 *
 * 入参：
 *   - url（必填）：分享链接；如含 query 参数（如邀请码）由调用方拼好
 *   - title（可选）：分享标题
 *
 * 返回：
 *   - ok("shared": true) 表示已调起系统面板（不代表用户实际分享成功）
 *   - fail 当 url 为空或调起失败
 */
class ShareUrlHandler : NativeBridgeHandler {
    override fun methodName(): String = "shareUrl"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        val url = readParam(paramsJson, "url")
        if (url.isNullOrBlank()) {
            callback(fail(400, "url 参数不能为空"))
            return
        }
        // "about:blank" is not blank, so it needs its own check to be rejected.
        if (url == "about:blank") {
            callback(fail(400, "无效的 url"))
            return
        }
        val title = readParam(paramsJson, "title") ?: ""
        // 分享文案直接使用 url
        try {
            PlatformShare.share(title, url, url)
            if (AppConfig.App.debug) {
                println("🟢 [JsBridge] H5 触发 shareUrl, url=$url, title=$title")
            }
            // This success only means the share sheet was launched, not that the user shared
            // anything.
            callback(ok(buildJsonObject {
                put("shared", true)
            }))
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [JsBridge] shareUrl 失败: ${e.message}")
            }
            // Falls back to the generic "分享失败" text when the exception has no message.
            callback(fail(500, e.message ?: "分享失败"))
        }
    }
}
