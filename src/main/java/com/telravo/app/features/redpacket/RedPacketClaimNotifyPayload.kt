/*
 * Defines the JSON payload for a red-packet claim notice and converts it to and from text through
 * one shared, lenient Json instance. Failures return "" or null instead of throwing.
 */
package com.telravo.app.features.redpacket

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 红包领取回执通知负载（businessType="RED_PACKET_CLAIMED"）。
 * 使用 KotlinX Serialization 进行 JSON 编解码。
 */
@Serializable
data class RedPacketClaimNotifyPayload(
    val businessType: String = BUSINESS_TYPE,
    val redPacketId: Long = 0L,
    val senderUserID: String = "",
    val claimerUserID: String = "",
    val claimerNickname: String = "",
    val isFinished: Boolean = false,
    val ts: Long = 0L
) {
    companion object {
        const val BUSINESS_TYPE = "RED_PACKET_CLAIMED"
        /**
         * Unknown keys are ignored and nulls for non-null fields fall back to defaults, so partial
         * messages still decode; defaults are always written on encode.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }
        fun encode(payload: RedPacketClaimNotifyPayload): String =
            try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [RPClaimNotify] encode 失败: ${e.message}")
                ""
            }
        /**
         * Null or blank input returns null without parsing. Parse errors also return null, and
         * debug builds log at most 200 characters of the raw text.
         */
        fun decode(data: String?): RedPacketClaimNotifyPayload? =
            if (!data.isNullOrBlank()) {
                try {
                    json.decodeFromString(serializer(), data)
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [RPClaimNotify] decode 失败: ${e.message}, raw=${data.take(200)}")
                    null
                }
            } else null
    }
}
