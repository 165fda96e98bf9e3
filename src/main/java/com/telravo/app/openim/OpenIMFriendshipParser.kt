/*
 * Reads friends from the JSON that OpenIMFriendshipManager hands to its callbacks. Blank or
 * malformed input gives an empty list; the debug log keeps 200 characters of it.
 */
package com.telravo.app.openim

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json

object OpenIMFriendshipParser {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    fun parseFriendList(data: String?): List<OpenIMFriendInfo> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            json.decodeFromString<List<OpenIMFriendInfo>>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [FriendParser] 解析好友列表失败: ${e.message}, raw=${data.take(200)}")
            emptyList()
        }
    }
}
