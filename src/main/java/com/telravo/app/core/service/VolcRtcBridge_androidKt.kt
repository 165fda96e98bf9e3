/*
 * Unpacks a binary RTC subtitle message into subtitle cues. The message is an 8-byte header
 * holding a magic int and a payload length, followed by a UTF-8 JSON object whose "data" array
 * yields one cue per usable item. Any framing mismatch gives an empty list instead of an error.
 */
package com.telravo.app.core.service

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

val isVolcRtcSupported: Boolean = true

internal fun unpackSubtitleMessage(message: ByteBuffer?): List<VolcSubtitleCue> {
    if (message == null) return emptyList()
    // Reads from a duplicate, so the caller's buffer position and limit stay untouched.
    val buf = message.duplicate()
    if (buf.remaining() < SUBTITLE_HEADER_SIZE) return emptyList()
    if (buf.int != SUBTITLE_MAGIC) return emptyList()
    val length = buf.int
    // The payload must fill the rest of the buffer exactly, so trailing or missing bytes reject
    // the whole message.
    if (length < 0 || buf.remaining() != length) return emptyList()
    val json = ByteArray(length).also { buf.get(it) }.toString(Charsets.UTF_8)
    return parseSubtitleItems(json)
}

private fun parseSubtitleItems(json: String): List<VolcSubtitleCue> {
    // Malformed JSON makes the JSONObject constructor throw, and nothing here catches it; a
    // missing or non-array "data" gives an empty list.
    val data: JSONArray = JSONObject(json).optJSONArray("data") ?: return emptyList()
    val out = ArrayList<VolcSubtitleCue>(data.length())
    for (i in 0 until data.length()) {
        val item = data.optJSONObject(i) ?: continue
        val uid = item.optString("userId")
        val text = item.optString("text")
        // Items lacking a non-blank userId or text are dropped silently.
        if (uid.isBlank() || text.isBlank()) continue
        out += VolcSubtitleCue(
            userId = uid,
            text = text,
            definite = item.optBoolean("definite", false),
            roundId = item.optIntLenient("roundId"),
        )
    }
    return out
}

/**
 * 容错读 int：数字或数字字符串均可；缺失 / 脏值返回 -1，不抛错。
 */
private fun JSONObject.optIntLenient(key: String): Int {
    val v = opt(key)
    return when (v) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: VolcSubtitleCue.UNKNOWN
        else -> VolcSubtitleCue.UNKNOWN
    }
}

private const val SUBTITLE_MAGIC = 0x73756276 // "subv"
private const val SUBTITLE_HEADER_SIZE = 8
