/*
 * Exposes callNative to page JavaScript and ignores calls while ownPage is false. Other calls go
 * to the dispatcher, and each result string is wrapped by buildCallbackJs into a script that is
 * posted for evaluateJavascript.
 */
package com.telravo.app.features.webview

import android.webkit.JavascriptInterface
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.tencent.smtt.sdk.WebView

/**
 * @JavascriptInterface 包装器，将 JS 的 callNative() 调用转发到 [BridgeDispatcher]，
 * 并通过 evaluateJavascript() 执行回调回传。
 */
class NativeBridgeJsInterface(
    private val dispatcher: BridgeDispatcher,
    private val webView: WebView,
) {
    /** 主文档是否在自有站点上；由 WebViewClient 在每次主文档开始加载时更新，为 false 时不应答。 */
    @Volatile var ownPage = true

    @JavascriptInterface
    @Suppress("unused")
    fun callNative(method: String, paramsJson: String, callbackId: String) {
        // Returning here means the page's callbackId never receives a result.
        if (!ownPage) return
        if (AppConfig.App.debug) {
            println("🔵 [NativeWebView.Android] " + "📡 [JS→Native] method=$method callbackId=$callbackId paramsLen=${paramsJson.length}")
        }
        dispatcher.dispatch(method, paramsJson) { resultJson ->
            val js = buildCallbackJs(callbackId, resultJson)
            // The dispatcher callback may run on any thread, so the script is posted to the
            // WebView's thread before it is evaluated.
            webView.post {
                try {
                    webView.evaluateJavascript(js, null)
                    if (AppConfig.App.debug) {
                        println("🔵 [NativeWebView.Android] " + "📤 [Native→JS] callbackId=$callbackId resultLen=${resultJson.length}")
                    }
                } catch (e: Exception) {
                    // A failed evaluation is only logged, and the page gets no result for that
                    // callbackId.
                    AppLogger.e("NativeWebView.Android", "evaluateJavascript failed for callbackId=$callbackId", e)
                }
            }
        }
    }
}
