/*
 * Wraps a NativeBridgeHandler in an anonymous BridgeHandler that reports the same method name and
 * forwards only the params string and the callback to the wrapped handler.
 */
@file:JvmName("BridgeHandlerKt")

package com.telravo.app.features.webview.jsbridge

import com.telravo.app.features.webview.NativeBridgeHandler

/**
 * 将 [NativeBridgeHandler]（字符串回调风格）转换为 [BridgeHandler]（含 navigator 参数风格）。
 * navigator 参数被忽略，只把 params 交给原处理器。
 */
fun NativeBridgeHandler.toBridgeHandler(): BridgeHandler {
    // Inside the object expression, this refers to the new object, so the receiver is kept here
    // for delegation.
    val self = this
    return object : BridgeHandler {
        override fun methodName(): String = self.methodName()
        override fun handle(message: BridgeMessage, navigator: Any?, callback: (String) -> Unit) {
            self.handle(message.params, callback)
        }
    }
}
