/*
 * Converts the gift message body to and from a JSON string using one shared, lenient Json
 * instance. encode and decode never throw: on failure they log only in debug mode and return an
 * empty string or null instead.
 */
package com.telravo.app.features.gift

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 礼物 CustomMsg 数据体，以 JSON 字符串形式收发。
 */
@Serializable
data class GiftMessagePayload(
    val businessType: String = BUSINESS_TYPE,
    val giftId: Long = 0,
    val giftName: String = "",
    val giftIcon: String = "",
    val giftAnimation: String = "",
    val count: Int = 1,
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    val receiverUserID: String = "",
    val receiverNickname: String = "",
    val receiverFaceURL: String = "",
    val sendRecordId: Long = 0,
    val ts: Long = 0
) {
    companion object {
        const val BUSINESS_TYPE = "GIFT_SEND"

        /**
         * ignoreUnknownKeys lets payloads with extra fields still decode. coerceInputValues makes
         * a null for a non-null field fall back to its default. encodeDefaults writes every field,
         * including businessType, so the substring check below can find it.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /**
         * Any exception yields an empty string rather than propagating to the caller.
         */
        fun encode(payload: GiftMessagePayload): String = try {
            json.encodeToString(serializer(), payload)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [GiftMsgPayload] " + "encode 失败: ${e.message}")
            }
            ""
        }

        fun decode(data: String?): GiftMessagePayload? {
            // Null, empty or whitespace-only input returns null without attempting to parse.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the raw input are logged.
                    println("\uD83D\uDFE1 [GiftMsgPayload] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }

        /**
         * 快速判断：字符串是否看起来像礼物 payload。
         * 匹配 `"businessType"` 且含 `"GIFT_SEND"`。
         */
        fun isGiftPayload(data: String?): Boolean =
            !data.isNullOrBlank() && data.contains("\"businessType\"") && data.contains("\"GIFT_SEND\"")
    }
}
