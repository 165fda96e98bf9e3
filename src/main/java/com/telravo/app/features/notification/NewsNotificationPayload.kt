/*
 * Decodes the data string of a news notification into flat string fields, each defaulting to empty
 * when missing. isSystemBroadcast flags payloads whose kind is system_broadcast.
 */
package com.telravo.app.features.notification

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * 新闻通知（news_notification）的 data 载荷，字段同长轮询的 [PollNotificationPayload]。
 */
data class NewsNotificationPayload(
    val kind: String = "",
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    val detailUrl: String = "",
) {
    val isSystemBroadcast: Boolean get() = kind == "system_broadcast"

    companion object {
        /**
         * Unknown keys are skipped and lenient mode accepts loosely quoted JSON, so extra server
         * fields do not fail decoding.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** 空串或解析失败返回 null */
        fun decode(data: String?): NewsNotificationPayload? {
            if (data.isNullOrBlank()) return null
            return runCatching {
                val obj = json.parseToJsonElement(data).jsonObject
                // A field counts only if it is a JSON primitive. A number such as 42 becomes "42",
                // while null, objects, arrays and absent keys all become empty.
                fun s(k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
                NewsNotificationPayload(
                    kind = s("kind"),
                    id = s("id"),
                    title = s("title"),
                    subtitle = s("subtitle"),
                    cover = s("cover"),
                    detailUrl = s("detail_url"),
                )
            }.getOrNull()
        }
    }
}
