/*
 * Carries a shared short-drama card as a JSON string. fromDrama builds the payload from a
 * DramaItem plus sender details, encode turns it into JSON, and decode turns received text back
 * into a payload. Both directions use the one Json configuration held in the companion object.
 * Failures are swallowed: encode yields an empty string and decode yields null, logging only when
 * debug is on.
 */
package com.telravo.app.features.drama

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 短剧分享消息载荷
 *
 * data 字段示例：
 * {
 *   "businessType": "DRAMA_SHARE",
 *   "dramaId": "71",
 *   "title": "示例短剧",
 *   "coverUrl": "http://...",
 *   "totalEpisodes": 60,
 *   "category": "恋爱",
 *   "senderUserID": "i_xxx",
 *   "senderNickname": "示例用户",
 *   "senderFaceURL": "http://...",
 *   "ts": 1714032000000
 * }
 */
@Serializable
data class DramaSharePayload(
    /** 业务类型标识，固定为 "DRAMA_SHARE" */
    val businessType: String = BUSINESS_TYPE,
    /** 剧集 ID */
    val dramaId: String = "",
    /** 剧名 */
    val title: String = "",
    /** 封面 URL */
    val coverUrl: String = "",
    /** 总集数 */
    val totalEpisodes: Int = 0,
    /** 分类 */
    val category: String = "",
    /** 发送方 user_id */
    val senderUserID: String = "",
    /** 发送方昵称 */
    val senderNickname: String = "",
    /** 发送方头像 */
    val senderFaceURL: String = "",
    /** 发送时间戳 */
    val ts: Long = 0L,
) {
    companion object {
        const val BUSINESS_TYPE = "DRAMA_SHARE"

        /**
         * Unknown keys are skipped, and a JSON null for a non-null field falls back to that
         * field's default instead of failing.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            // Without encodeDefaults, fields equal to their defaults would be omitted, so the
            // businessType "DRAMA_SHARE" itself would never be written.
            encodeDefaults = true
        }

        /**
         * 从 DramaItem + 发送方信息构造 payload
         */
        fun fromDrama(
            item: DramaItem,
            senderUserID: String,
            senderNickname: String,
            senderFaceURL: String,
            ts: Long,
        ): DramaSharePayload = DramaSharePayload(
            dramaId = item.id.toString(),
            title = item.title,
            coverUrl = item.cover,
            totalEpisodes = item.totalEpisodes,
            category = item.category,
            senderUserID = senderUserID,
            senderNickname = senderNickname,
            senderFaceURL = senderFaceURL,
            ts = ts,
        )

        /**
         * 序列化为 JSON 字符串，失败时返回空串
         */
        fun encode(payload: DramaSharePayload): String {
            return try {
                json.encodeToString(payload)
            } catch (e: Exception) {
                // Callers must test the result for emptiness, since no exception escapes.
                if (AppConfig.App.debug) println("🟡 [DramaSharePayload] encode 失败: ${e.message}")
                ""
            }
        }

        /**
         * 从 JSON 字符串解析，空白或解析失败时返回 null
         */
        fun decode(data: String?): DramaSharePayload? {
            // A null, empty or whitespace-only string returns null without attempting a parse.
            if (data.isNullOrBlank()) return null
            return try {
                // Missing keys take their defaults, so {"dramaId":"71"} decodes with title "" and
                // totalEpisodes 0.
                json.decodeFromString<DramaSharePayload>(data)
            } catch (e: Exception) {
                // Only the first 200 characters of the raw text are logged.
                if (AppConfig.App.debug) println("🟡 [DramaSharePayload] decode 失败: ${e.message}, raw=${data.take(200)}")
                null
            }
        }
    }
}
