/*
 * Location message data: coordinates, the place name, the static-map URL and a base64 preview.
 * The SDK's location element carries latitude, longitude and a description; the description is a
 * small JSON object built by `buildDescription`, or a plain address in older messages.
 */
package com.telravo.app.features.chat.location

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 位置消息载荷
 */
@Serializable
data class LocationPayload(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    /** 地点名称/地址 */
    val address: String = "",
    /** 本地预览图（base64，不含前缀） */
    val previewBase64: String = "",
    /** 静态地图 OSS 地址 */
    val mapURL: String = "",
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** 位置消息 description：地址 + 静态地图 URL 的 JSON。 */
        fun buildDescription(address: String, mapUrl: String): String =
            buildJsonObject {
                put("address", address)
                put("mapURL", mapUrl)
            }.toString()

        /** 从 SDK locationElem（latitude / longitude / description）解析，失败返回 null。 */
        fun fromJsonElement(elem: JsonElement?): LocationPayload? = runCatching {
            val obj = elem as? JsonObject ?: return null
            val lat = obj["latitude"]?.jsonPrimitive?.doubleOrNull ?: return null
            val lng = obj["longitude"]?.jsonPrimitive?.doubleOrNull ?: return null
            val desc = obj["description"]?.jsonPrimitive?.content.orEmpty()
            val descObj = if (desc.trimStart().startsWith("{")) {
                runCatching { json.parseToJsonElement(desc) as? JsonObject }.getOrNull()
            } else null
            LocationPayload(
                lat = lat,
                lng = lng,
                address = descObj?.get("address")?.jsonPrimitive?.content ?: desc,
                mapURL = descObj?.get("mapURL")?.jsonPrimitive?.content.orEmpty(),
            )
        }.getOrNull()

        /** 消息正文为 locationElem 的 JSON 文本时的兜底解析。 */
        fun fromContentString(content: String?): LocationPayload? {
            if (content.isNullOrBlank()) return null
            return fromJsonElement(runCatching { json.parseToJsonElement(content) }.getOrNull())
        }
    }
}
