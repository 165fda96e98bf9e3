/*
 * Turns a chat message's voice JSON into a MessageVoiceInfo, with missing or mistyped fields
 * falling back to an empty string or zero. fromJsonElement keeps the result only if it has a
 * playable source or a positive duration, and playSource chooses which source to play.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.media.ImMediaUrl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class MessageVoiceInfo(
    val localPath: String = "",
    val sourceUrl: String = "",
    val duration: Long = 0L,
    val dataSize: Long = 0L,
) {
    /**
     * The remote URL wins when both are set; if both are blank the result is "".
     */
    val playSource: String
        get() = when {
            sourceUrl.isNotBlank() -> sourceUrl
            localPath.isNotBlank() -> localPath
            else -> ""
        }

    val hasAnySource: Boolean
        get() = sourceUrl.isNotBlank() || localPath.isNotBlank()

    companion object {
        // Returns null for null input, for a non-object (jsonObject throws and the catch handles
        // it), or when the voice entry is empty.
        fun fromJsonElement(elem: JsonElement?): MessageVoiceInfo? {
            if (elem == null) return null
            return try {
                val o = elem.jsonObject
                val v = MessageVoiceInfo(
                    localPath = pickString(o, "soundPath"),
                    sourceUrl = ImMediaUrl.normalize(pickString(o, "sourceUrl")),
                    duration = pickLong(o, "duration"),
                    dataSize = pickLong(o, "dataSize"),
                )
                // For example, duration 3 with blank paths is kept, but duration 0 with blank
                // paths gives null.
                if (v.hasAnySource || v.duration > 0) v else null
            } catch (_: Exception) {
                null
            }
        }

        // Object or array values make jsonPrimitive throw, which runCatching turns into "".
        private fun pickString(o: kotlinx.serialization.json.JsonObject, key: String): String =
            o[key]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } ?: ""

        // Non-numeric or out-of-range text gives a null longOrNull, so the result falls back to
        // 0L.
        private fun pickLong(o: kotlinx.serialization.json.JsonObject, key: String): Long =
            o[key]?.let { runCatching { it.jsonPrimitive.longOrNull }.getOrNull() } ?: 0L

        private fun pickInt(o: kotlinx.serialization.json.JsonObject, key: String): Int =
            o[key]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() } ?: 0
    }
}
