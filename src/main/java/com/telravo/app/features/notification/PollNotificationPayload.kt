/*
 * Holds the display fields of one notification payload, and its companion turns a raw poll HTTP
 * body into a PollResponse. parseResponse reads code, msg and data from the root object, and
 * builds PollData only when data is present and not JSON null. Notifications are read only when
 * has_new is true. Each element goes through parseNotification, which maps snake_case keys onto
 * PollNotification and this type, filling missing keys with zero or empty strings.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * 通知载荷。
 * @param kind     载荷类型
 * @param id       载荷标识
 * @param title    标题
 * @param subtitle 副标题
 * @param cover    封面图 URL
 * @param detailUrl 详情页 URL
 */
data class PollNotificationPayload(
    val kind: String = "",
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    val detailUrl: String = "",
) {
    /** 是否为系统广播通知。 */
    val isSystemBroadcast: Boolean get() = kind == "system_broadcast"

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

        /**
         * 解析轮询响应。
         * @param rawBody 原始 HTTP 响应体
         * @return 解析结果，失败返回 null
         */
        fun parseResponse(rawBody: String): PollResponse? {
            return try {
                val root = json.parseToJsonElement(rawBody).jsonObject
                // A missing code defaults to 200, but a non-integer code makes int throw, so the
                // whole response becomes null.
                val code = root["code"]?.jsonPrimitive?.int ?: 200
                val msg = root["msg"]?.jsonPrimitive?.content ?: ""
                // An absent or JSON-null data gives a response with null data instead of a
                // failure; data that is not an object throws.
                val dataObj = root["data"]?.takeIf { it !is JsonNull }?.jsonObject ?: return PollResponse(code, msg, null)

                val data = PollData(
                    hasNew = dataObj["has_new"]?.jsonPrimitive?.boolean ?: false,
                    latestVersion = dataObj["latest_version"]?.jsonPrimitive?.long ?: 0,
                    notifications = if (dataObj["has_new"]?.jsonPrimitive?.boolean == true) {
                        // mapNotNull drops elements that parseNotification rejects, but an element
                        // that is not an object throws here, outside that function's try, and
                        // fails the whole response.
                        dataObj["notifications"]?.jsonArray?.mapNotNull { parseNotification(it.jsonObject) } ?: emptyList()
                    } else emptyList(),
                )

                PollResponse(code, msg, data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [NotifPoll] 解析轮询响应失败: ${e.message}")
                null
            }
        }

        /** 解析单条通知。 */
        private fun parseNotification(obj: JsonObject): PollNotification? {
            return try {
                // A missing payload leaves it null; a JSON-null or non-object payload throws and
                // drops only this notification.
                val payloadObj = obj["payload"]?.jsonObject
                PollNotification(
                    version = obj["version"]?.jsonPrimitive?.long ?: 0,
                    type = obj["type"]?.jsonPrimitive?.content ?: "",
                    payload = payloadObj?.let {
                        PollNotificationPayload(
                            kind = it["kind"]?.jsonPrimitive?.content ?: "",
                            id = it["id"]?.jsonPrimitive?.content ?: "",
                            title = it["title"]?.jsonPrimitive?.content ?: "",
                            subtitle = it["subtitle"]?.jsonPrimitive?.content ?: "",
                            cover = it["cover"]?.jsonPrimitive?.content ?: "",
                            detailUrl = it["detail_url"]?.jsonPrimitive?.content ?: "",
                        )
                    },
                    createdAt = obj["created_at"]?.jsonPrimitive?.content ?: "",
                )
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [NotifPoll] 解析单条通知失败: ${e.message}")
                null
            }
        }
    }
}
