package com.telravo.app.features.webview.jsbridge

/**
 * JS → Native 调用消息（内部使用）。
 */
data class BridgeMessage(
    val methodName: String,
    val params: String,
)
