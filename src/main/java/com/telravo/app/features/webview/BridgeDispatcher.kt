/*
 * Routes each bridge call by method name to a handler kept in a mutable map. Unknown names get a
 * 404 envelope from fail, and exceptions thrown by a handler get a 500 envelope.
 */
package com.telravo.app.features.webview

/**
 * JS 桥接方法的分发与路由中心。
 *
 * - 维护方法名 → handler 的注册表
 * - `dispatch()` 是来自 JavaScript `callNative()` 调用的唯一入口
 * - 模块由调用方通过顶层 [NativeWebView] API 的 `bridgeHandlers` 参数注册
 */
class BridgeDispatcher {
    private val handlers = mutableMapOf<String, NativeBridgeHandler>()

    fun register(handler: NativeBridgeHandler) {
        // The key comes from the handler's own methodName(), so a second handler with the same
        // name replaces the first.
        this.handlers[handler.methodName()] = handler
    }

    fun registerAll(handlers: List<NativeBridgeHandler>) {
        handlers.forEach { register(it) }
    }

    fun unregister(methodName: String) {
        handlers.remove(methodName)
    }

    fun clear() {
        handlers.clear()
    }

    fun dispatch(method: String, paramsJson: String, callback: (String) -> Unit) {
        val handler = handlers[method]
        if (handler == null) {
            callback(fail(404, "Method not found: $method"))
            return
        }
        try {
            // Only exceptions thrown synchronously inside handle are caught here.
            handler.handle(paramsJson, callback)
        } catch (e: Exception) {
            callback(fail(500, "Internal error: ${e.message}"))
        }
    }
}
