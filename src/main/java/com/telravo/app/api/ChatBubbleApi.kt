/*
 * Fetches the chat bubble background list and unwraps the response envelope by hand. The call goes
 * through ToolsRequest.rawGet, then the top-level code must equal 0 and a data field must be
 * present. data is decoded into ChatBubblesResponse with a private lenient Json. Every business
 * error, missing field or exception thrown inside the call ends as null, with a debug log.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ChatBubblesResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 聊天气泡背景接口
 * Path: /app/config/chat_bubbles
 */
object ChatBubbleApi {

    private const val PREFIX = "/app/config/chat_bubbles"

    /** 独立 JSON 实例：忽略未知字段、宽松解析，并将非法输入值强制转换为默认值 */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * 获取聊天气泡背景列表
     *
     * @param version 上次数据版本号（可选；为空时不传）
     */
    suspend fun getChatBubbles(
        version: String = "",
        showError: Boolean = false,
    ): ChatBubblesResponse? {
        if (AppConfig.App.debug) {
            println("🟢 [ChatBubbleApi] ▶ 开始请求气泡背景: $PREFIX?version=$version")
        }
        return try {
            // A blank version sends no query parameters at all, not an empty version value.
            val body = if (version.isBlank()) null
            else mapOf("version" to version)
            val resp = ToolsRequest.rawGet(PREFIX, body)

            // 从原始 JSON 取出顶层字段：code / msg / data
            val root = resp.jsonObject
            // A missing code becomes -1 and counts as an error; a code that is not an integer
            // makes int throw, which the catch below turns into null.
            val code = root["code"]?.jsonPrimitive?.int ?: -1
            if (code != 0) {
                val msg = root["msg"]?.jsonPrimitive?.content ?: "操作失败"
                if (AppConfig.App.debug) {
                    println("🟡 [ChatBubbleApi] ◀ 气泡背景业务错误: code=$code, msg=$msg")
                }
                return null
            }
            val dataObj = root["data"] ?: run {
                if (AppConfig.App.debug) {
                    println("🟡 [ChatBubbleApi] ◀ 气泡背景 data 字段缺失")
                }
                return null
            }

            // A data value that does not fit ChatBubblesResponse, such as JSON null or an array,
            // makes decoding throw and ends in the catch below.
            val parsed = json.decodeFromJsonElement(ChatBubblesResponse.serializer(), dataObj)
            if (AppConfig.App.debug) {
                println("🟢 [ChatBubbleApi] ◀ 气泡背景拉取成功: isLatest=${parsed.isLatest}, version=${parsed.version}, backgrounds=${parsed.backgrounds.size}")
            }
            parsed
        } catch (e: Exception) {
            // Exceptions without a message are logged with a fixed placeholder text.
            val message = e.message ?: "未知错误"
            if (AppConfig.App.debug) {
                println("🟡 [ChatBubbleApi] 气泡背景接口异常: $message")
            }
            null
        }
    }
}
