/*
 * Shares a circle post as a JSON-serializable message payload, with companion helpers that convert
 * it to and from a JSON string. Encode failures return an empty string; blank input or decode
 * failures return null, and both failures log only in debug builds.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CirclePostSharePayload(
    val businessType: String = BUSINESS_TYPE,
    val postId: String = "",
    val userId: String = "",
    val username: String = "",
    val avatar: String = "",
    val content: String = "",
    val coverUrl: String = "",
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    val ts: Long = 0,
) {
    companion object {
        const val BUSINESS_TYPE = "CIRCLE_POST_SHARE"

        /**
         * Unknown keys are skipped and null or invalid values for non-null fields fall back to
         * their defaults; encodeDefaults writes businessType even when left at its default.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        fun encode(payload: CirclePostSharePayload): String {
            return try {
                json.encodeToString(CirclePostSharePayload.serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [CirclePostSharePayload] " + "encode 失败: ${e.message}")
                }
                ""
            }
        }

        fun decode(data: String?): CirclePostSharePayload? {
            // Null or whitespace-only input returns null without parsing.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(CirclePostSharePayload.serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the raw input are logged.
                    println("\uD83D\uDFE1 [CirclePostSharePayload] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }
    }
}
