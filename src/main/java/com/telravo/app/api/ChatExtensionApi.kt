/*
 * Fetches the chat extension list with skins included through ToolsRequest and decodes the
 * response's data element into ChatExtensionsResponse. It returns null instead of throwing when
 * data is JSON null or any step fails.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ChatExtensionsResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * 聊天扩展 API
 */
object ChatExtensionApi {

    private const val PREFIX = "/chat_extensions"

    suspend fun getExtensions(showError: Boolean = false): ChatExtensionsResponse? {
        if (AppConfig.App.debug) println("🟢 [ChatExtensionApi] ▶ 开始请求聊天扩展列表: $PREFIX")
        return try {
            // The include_skins value of "1" is always sent, whatever the caller passes.
            val response = ToolsRequest.get(PREFIX, mapOf("include_skins" to "1"), showError)
            val data: JsonElement = response.dataElement()
            // A JSON null payload yields null without decoding, so callers cannot tell an empty
            // payload from a failed request.
            val parsed = if (data is JsonNull) null
                else response.jsonParser.decodeFromJsonElement(ChatExtensionsResponse.serializer(), data)
            if (parsed != null) {
                if (AppConfig.App.debug) println("🟢 [ChatExtensionApi] ◀ 聊天扩展列表拉取成功: ${parsed.list.size} 个扩展, update_time=${parsed.updateTime}")
            } else {
                if (AppConfig.App.debug) println("🟡 [ChatExtensionApi] ◀ 聊天扩展列表 data 为空")
            }
            parsed
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ChatExtensionApi] 聊天扩展接口异常: ${e.message}")
            null
        }
    }
}
