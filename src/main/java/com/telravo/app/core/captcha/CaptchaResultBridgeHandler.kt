/*
 * Receives the captcha verification parameter that the web page sends through the native bridge.
 * It answers the page's callback first, then passes a success or an error to its owner through
 * onResult.
 */
package com.telravo.app.core.captcha

import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * H5 验证码 Bridge 结果通道
 *
 * H5 通过 captchaResult 方法将 captchaVerifyParam 传给原生。
 */
class CaptchaResultBridgeHandler(
    private val onResult: (AliyunCaptchaResult) -> Unit,
) : NativeBridgeHandler {

    override fun methodName(): String = "captchaResult"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        // Malformed JSON, a non-object root, or a non-primitive value all become null instead of
        // throwing.
        val captchaVerifyParam = try {
            (Json.parseToJsonElement(paramsJson)
                .jsonObject["captchaVerifyParam"] as? JsonPrimitive)
                ?.content
        } catch (_: Exception) {
            null
        }

        // A missing key or whitespace-only text sends code 400 to the page and an error to
        // onResult.
        if (captchaVerifyParam.isNullOrBlank()) {
            callback(fail(400, "captchaVerifyParam 为空"))
            onResult(AliyunCaptchaResult.Error("图形验证结果异常，请重试"))
            return
        }

        callback(ok(true))
        onResult(AliyunCaptchaResult.Success(captchaVerifyParam))
    }
}
