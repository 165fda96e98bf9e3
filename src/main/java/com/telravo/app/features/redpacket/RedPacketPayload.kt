/*
 * Holds the red packet custom-message fields as a serializable data class. Its companion converts
 * them to and from JSON through one shared Json instance. encode returns an empty string on
 * failure, and decode returns null for null, blank or unparsable input. isRedPacketPayload only
 * checks the text and does not parse it.
 */
package com.telravo.app.features.redpacket

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 红包自定义消息载荷 JSON
 *
 * 设计要点：
 * - decode 用 `ignoreUnknownKeys = true`，让服务端多塞字段也不会崩
 * - encode 用 `encodeDefaults = true`，默认值字段也写出
 */
@Serializable
data class RedPacketPayload(
    val businessType: String = BUSINESS_TYPE,
    /** 红包业务 id */
    val redPacketId: Long = 0L,
    /** 总金额 */
    val totalAmount: Long = 0L,
    /** 红包总个数 */
    val count: Int = 1,
    /** 红包寄语 */
    val blessing: String = "恭喜发财，大吉大利",
    /** 红包类型 */
    val type: Int = 2,
    /** 发送者 id */
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    /** 群聊 groupID */
    val groupID: String = "",
    val isGroup: Boolean = false,
    val receiverUserID: String = "",
    val receiverNickname: String = "",
    val receiverFaceURL: String = "",
    val ts: Long = 0L,
) {
    companion object {
        const val BUSINESS_TYPE = "RED_PACKET_SEND"

        private val json = Json {
            ignoreUnknownKeys = true
            // isLenient lets decode accept loosely formatted JSON, such as unquoted keys or string
            // values.
            isLenient = true
            // A null or invalid value for a field with a default falls back to that default, so
            // "count":null decodes as 1.
            coerceInputValues = true
            encodeDefaults = true
        }

        fun encode(payload: RedPacketPayload): String {
            // An empty string means encoding failed, so callers must check for it before sending.
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [RedPacketPayload] " + "encode 失败: ${e.message}")
                }
                ""
            }
        }

        fun decode(data: String?): RedPacketPayload? {
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the raw input are logged, which keeps debug
                    // output short.
                    println("🟡 [RedPacketPayload] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }

        /**
         * 是否是红包自定义消息（靠 businessType 字段判断）
         */
        fun isRedPacketPayload(data: String?): Boolean {
            // Looks for the quoted key and the quoted value anywhere in the text, each on its own,
            // without parsing, so a true result does not guarantee that decode will succeed.
            return !data.isNullOrBlank() && data.contains("\"businessType\"") && data.contains("\"$BUSINESS_TYPE\"")
        }
    }
}
