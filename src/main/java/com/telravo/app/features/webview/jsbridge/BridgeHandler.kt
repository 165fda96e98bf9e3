package com.telravo.app.features.webview.jsbridge

/**
 * Bridge 方法处理器基类（Compose 版）。
 *
 * 所有 JS → Native 方法的处理器都实现此接口，
 * 统一接收 [BridgeMessage] 和通用 [navigator]，由各处理器自行解析所需参数。
 */
interface BridgeHandler {

    /**
     * 处理器关联的 Bridge 方法名。
     */
    fun methodName(): String

    /**
     * 处理 JS 侧发起的 Bridge 调用。
     *
     * @param message  包含 methodName 和 params 的调用消息
     * @param navigator  通用导航控制器（可为 null）
     * @param callback 结果回调，参数为 JSON 响应字符串
     */
    fun handle(message: BridgeMessage, navigator: Any?, callback: (String) -> Unit)
}
