/*
 * Defines the serializable payload for a quote message and converts it to and from JSON through
 * one shared lenient configuration. `encode` returns an empty string on failure and `decode`
 * returns null on blank or malformed input. `isQuotePayload` is a cheap text check that can run
 * before decoding.
 */
package com.telravo.app.features.chat.quote

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 引用消息业务数据
 */
@Serializable
data class QuoteMessagePayload(
    val businessType: String = BUSINESS_TYPE,
    /** 本条消息正文 */
    val text: String = "",
    /** 被引用消息的 clientMsgID */
    val originClientMsgID: String = "",
    /** 被引用消息的 serverMsgID */
    val originServerMsgID: String = "",
    /** 被引用消息的内容类型 */
    val originContentType: Int = 0,
    /** 被引用消息的文本摘要 */
    val originText: String = "",
    /** 被引用消息的快照 URL */
    val originSnapshotUrl: String = "",
    /** 被引用消息发送者 userID */
    val originSenderUserID: String = "",
    /** 被引用消息发送者昵称 */
    val originSenderNickname: String = "",
    /** 被引用消息发送者头像 */
    val originSenderFaceURL: String = "",
    /** 消息时间戳 */
    val ts: Long = 0L
) {
    companion object {
        const val BUSINESS_TYPE = "QUOTE_MESSAGE"

        /**
         * Unknown keys are skipped and nulls for non-nullable fields fall back to defaults, so
         * payloads with extra fields still decode. `encodeDefaults` writes `businessType` even
         * when it keeps its default value.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /**
         * 编码为 JSON 字符串
         */
        fun encode(payload: QuoteMessagePayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [QuoteMsgPayload] encode 失败: ${e.message}")
                ""
            }
        }

        /**
         * 从 JSON 字符串解码为实体
         */
        fun decode(data: String?): QuoteMessagePayload? {
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                // The raw input is cut to 200 characters to keep the log line short.
                if (AppConfig.App.debug) println("🟡 [QuoteMsgPayload] decode 失败: ${e.message}, raw=${data.take(200)}")
                null
            }
        }

        /**
         * 判断数据是否为引用消息（通过 businessType 字段快速判断）
         */
        fun isQuotePayload(data: String?): Boolean {
            if (data.isNullOrBlank()) return false
            // This only checks that both quoted strings appear somewhere, not that they form one
            // key-value pair, so a true result does not guarantee that decoding will succeed.
            return data.contains("\"businessType\"") && data.contains("\"$BUSINESS_TYPE\"")
        }
    }
}
