/*
 * Stores a contact card as a JSON business payload for a custom message element and converts it to
 * and from a string. encode and decode share one Json configuration, so a payload written by
 * encode reads back with the same field names. Neither function throws: encode gives an empty
 * string and decode gives null on failure.
 */
package com.telravo.app.features.chat.contactcard

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 名片卡片 CustomElem 业务载荷。
 *
 * 注意 JSON 字段名须与其他端保持一致。
 */
@Serializable
data class ContactCardPayload(
    val businessType: String = BUSINESS_TYPE,
    /** 名片对应用户的 ID。 */
    @SerialName("cardUserID")
    val cardUserID: String = "",
    /** 名片对应用户的昵称。 */
    @SerialName("cardNickname")
    val cardNickname: String = "",
    /** 名片对应用户的头像 URL（无则空串）。 */
    @SerialName("cardFaceURL")
    val cardFaceURL: String = "",
    /** 发送方的用户 ID。 */
    @SerialName("senderUserID")
    val senderUserID: String = "",
    /** 发送方的昵称。 */
    @SerialName("senderNickname")
    val senderNickname: String = "",
    @SerialName("senderFaceURL")
    val senderFaceURL: String = "",
    /** 时间戳。 */
    val ts: Long = 0,
) {
    companion object {
        /**
         * This is the default for businessType; because encodeDefaults is on, it always appears in
         * the encoded JSON.
         */
        const val BUSINESS_TYPE = "CONTACT_CARD_SEND"

        /**
         * Unknown keys are skipped, and a null or invalid value for a non-null field falls back to
         * its default (for example, "ts": null decodes as 0).
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /** 序列化为 JSON 字符串；失败返回空串。 */
        fun encode(payload: ContactCardPayload): String = try {
            json.encodeToString(ContactCardPayload.serializer(), payload)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [ContactCardPayload] encode 失败: ${e.message}")
            }
            ""
        }

        /**
         * 解析 JSON 字符串为结构化对象。
         * 输入为空 / 空白或解析失败 → 返回 null。
         */
        fun decode(data: String?): ContactCardPayload? {
            // Blank input returns before parsing, so the empty string from a failed encode decodes
            // to null.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(ContactCardPayload.serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the raw input are logged.
                    println("\uD83D\uDFE1 [ContactCardPayload] decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }
    }
}
