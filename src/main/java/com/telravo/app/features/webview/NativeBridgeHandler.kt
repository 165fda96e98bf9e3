/*
 * Contract for a handler: handle takes raw params JSON and a response callback.
 */
package com.telravo.app.features.webview

/**
 * 桥接处理器必须实现的接口。
 * 每个处理器声明它处理的 JS 方法名，以及如何处理。
 */
interface NativeBridgeHandler {
    fun methodName(): String
    fun handle(paramsJson: String, callback: (String) -> Unit)
}
