package com.telravo.app.features.webview.jsbridge

/**
 * console.log 拦截方案
 *
 * 原理：JS 调用 console.log('[PAOPAO_BRIDGE_CALL]' + payload)
 *       → WebChromeClient.onConsoleMessage 拦截 → JSON.parse payload → 分发到 handler
 */
class EventBridge {
    companion object {
        /** H5 console.log 消息前缀，用于 WebChromeClient 拦截识别 Bridge 调用 */
        const val BRIDGE_CALL_PREFIX = "[PAOPAO_BRIDGE_CALL]"
    }
}
