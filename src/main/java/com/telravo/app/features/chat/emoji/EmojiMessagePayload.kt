/*
 * Converts emoji message payloads to and from JSON strings using one shared lenient Json instance.
 * Neither encode nor decode throws: on failure they return an empty string or null, and they log
 * only in debug builds.
 */
package com.telravo.app.features.chat.emoji

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class EmojiMessagePayload(
    val businessType: String = "EMOJI",
    val emojiId: Long = 0,
    val emojiName: String = "",
    val emojiUrl: String = "",
    val packId: Long = 0,
    val ts: Long = 0
) {
    companion object {
        const val BUSINESS_TYPE = "EMOJI"
        /**
         * Unknown keys are ignored, and nulls sent for these non-null fields fall back to their
         * defaults. encodeDefaults keeps businessType and zero-valued fields in the output.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        fun encode(payload: EmojiMessagePayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [EmojiMsgPayload] " + "encode 失败: ${e.message}")
                }
                ""
            }
        }

        fun decode(data: String?): EmojiMessagePayload? {
            // Null or whitespace-only input returns null without attempting a parse.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [EmojiMsgPayload] " + "decode 失败: ${e.message}")
                }
                null
            }
        }
    }
}
