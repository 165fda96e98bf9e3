package com.telravo.app.features.webview.jsbridge

import com.telravo.app.features.webview.NativeBridgeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [BUSINESS] JS 桥命令集的默认 handler 集合。
 *
 * 当前的默认 handlers 列表：
 * - getToken / getImToken / getServerUserId / getUserInfo / getAuthHeader / getLoginStatus / getDeviceInfo（身份读取）
 * - logout
 * - goBack
 * - openExternalBrowser
 * - shareUrl
 * - openPage（原生页面路由）
 * - requestPayment
 * - launchPay
 * - showToast
 *
 * 共享解析器 [bridgeJson]（`ignoreUnknownKeys = true`、`coerceInputValues = true` 容忍字段差异）
 * 与协程作用域 [bridgeScope]（`SupervisorJob + Dispatchers.Default`）。
 */

val bridgeJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; encodeDefaults = true }

/**
 * [BUSINESS] 桥 handler 共享协程作用域。SupervisorJob 让任何一个子任务失败不会向上取消整个 scope。
 */
val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * [BUSINESS] paramsJson 是字符串化 JSON，读取单字段值。缺失或解析失败回 `null`，由调用方决定错误文案。
 */
fun readParam(paramsJson: String, key: String): String? = try {
    bridgeJson.parseToJsonElement(paramsJson.ifEmpty { "{}" }).jsonObject[key]?.jsonPrimitive?.content
} catch (_: Exception) {
    null
}

/**
 * [BUSINESS] paramsJson 是字符串化 JSON，读取单布尔字段值。
 *
 * 字段内容（忽略大小写）为 `true` 时返回 `true`，缺失或其他值返回 `false`；
 * 解析失败返回 [default]。
 */
private fun readBoolParam(paramsJson: String, key: String, default: Boolean = false): Boolean = try {
    val element = bridgeJson.parseToJsonElement(paramsJson.ifEmpty { "{}" }).jsonObject[key]
    val prim = element?.jsonPrimitive?.content
    prim?.lowercase() == "true"
} catch (_: Exception) {
    default
}

/**
 * [BUSINESS] 默认 handler 列表。
 */
fun defaultPaopaoJsHandlers(): List<NativeBridgeHandler> = listOf(
    GetTokenHandler(),
    GetImTokenHandler(),
    GetServerUserIdHandler(),
    GetUserInfoHandler(),
    GetAuthHeaderHandler(),
    GetLoginStatusHandler(),
    GetDeviceInfoHandler(),
    LogoutHandler(),
    GoBackHandler(),
    OpenExternalBrowserHandler(),
    ShareUrlHandler(),
    OpenPageHandler(),
    RequestPaymentHandler(),
    LaunchPayHandler(),
    ShowToastHandler(),
)
