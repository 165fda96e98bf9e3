/*
 * Handles the web page's faceMetaInfo call: it parses the JSON params, answers the page through
 * callback and then reports a FaceMetaInfoResult to onResult. A non-blank error field wins over
 * metaInfo. A missing or blank metaInfo, or params that cannot be read, gives a 400 failure.
 */
package com.telravo.app.core.faceverify

import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 解析 h5 回传的设备环境信息（{ metaInfo } 或 { error }）：
 * 有 error 时回失败，metaInfo 非空时回 true，否则回失败。
 */
class FaceMetaInfoBridgeHandler(
    private val onResult: (FaceMetaInfoResult) -> Unit,
) : NativeBridgeHandler {

    override fun methodName(): String = "faceMetaInfo"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        // Malformed JSON, or a root that is not an object, becomes null, so both fields read as
        // null and the 400 path runs.
        val params = try {
            Json.parseToJsonElement(paramsJson).jsonObject
        } catch (_: Exception) {
            null
        }
        // Only primitive values are read, so an object or array under either key counts as absent.
        val metaInfo = (params?.get("metaInfo") as? JsonPrimitive)?.content
        val error = (params?.get("error") as? JsonPrimitive)?.content

        if (!error.isNullOrBlank()) {
            callback(fail(500, error))
            onResult(FaceMetaInfoResult.Failed("设备信息采集失败：$error"))
            return
        }
        if (!metaInfo.isNullOrBlank()) {
            callback(ok(true))
            onResult(FaceMetaInfoResult.Success(metaInfo))
            return
        }
        callback(fail(400, "metaInfo 为空"))
        onResult(FaceMetaInfoResult.Failed("设备信息采集失败，请重试"))
    }
}
