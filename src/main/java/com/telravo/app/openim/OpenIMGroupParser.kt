/*
 * Reads groups and group members from the JSON that OpenIMGroupManager hands to its callbacks.
 * Blank or malformed input gives an empty list; the debug log keeps 200 characters of it.
 */
package com.telravo.app.openim

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json

object OpenIMGroupParser {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    fun parseGroupList(data: String?): List<OpenIMGroupInfo> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            json.decodeFromString<List<OpenIMGroupInfo>>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupParser] 解析群列表失败: ${e.message}, raw=${data.take(200)}")
            emptyList()
        }
    }

    fun parseGroupMemberList(data: String?): List<OpenIMGroupMembersInfo> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            json.decodeFromString<List<OpenIMGroupMembersInfo>>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupParser] 解析群成员失败: ${e.message}, raw=${data.take(200)}")
            emptyList()
        }
    }
}
