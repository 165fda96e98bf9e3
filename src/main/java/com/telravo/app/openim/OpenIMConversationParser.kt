/*
 * Reads conversations from the JSON that OpenIMConversationManager hands to its callbacks. Blank or
 * malformed input gives null or an empty list; the debug log keeps 200 characters of it.
 */
package com.telravo.app.openim

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json

object OpenIMConversationParser {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    fun parseConversation(data: String?): OpenIMConversationInfo? {
        if (data.isNullOrBlank()) return null
        return try {
            json.decodeFromString<OpenIMConversationInfo>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ConvParser] 解析会话失败: ${e.message}, raw=${data.take(200)}")
            null
        }
    }

    fun parseConversationList(data: String?): List<OpenIMConversationInfo> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            json.decodeFromString<List<OpenIMConversationInfo>>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ConvParser] 解析会话列表失败: ${e.message}, raw=${data.take(200)}")
            emptyList()
        }
    }
}
