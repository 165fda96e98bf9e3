/*
 * Parses a chat message's video JSON into a model with a play source, a cover image, dimensions,
 * duration in seconds and a byte size. Unlike the picture model, every field is read from one flat
 * object. Width and height take the cover's snapshotWidth and snapshotHeight. Both URLs pass
 * through ImMediaUrl.normalize, and the pick helpers map missing or mistyped fields to an empty
 * string or zero. A parsed model is kept if it has a play source or a positive duration.
 * Diagnostic output goes to stdout only when AppConfig.App.debug is set.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.ImMediaUrl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 视频消息信息
 *
 * 从消息的视频 JSON 中提取，格式：
 * ```json
 * {
 *   "videoPath": "...",       // 本地路径
 *   "videoUrl": "https://...", // 原始视频 URL（优先使用）
 *   "snapshotPath": "...",     // 封面本地路径
 *   "snapshotUrl": "https://...", // 封面 URL
 *   "snapshotWidth": 1920,
 *   "snapshotHeight": 1080,
 *   "duration": 15000,         // 毫秒 → 转秒
 *   "videoSize": 10485760      // 字节
 * }
 * ```
 */
data class MessageVideoInfo(
    val videoLocalPath: String = "",
    val videoUrl: String = "",
    val snapshotLocalPath: String = "",
    val snapshotUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0,
    val size: Long = 0,
) {
    /**
     * 播放源（优先远程 URL，其次本地路径）
     */
    val playSource: String
        get() = when {
            // A remote URL wins over the local path even when both are set. Blank strings count as
            // absent.
            videoUrl.isNotBlank() -> videoUrl
            videoLocalPath.isNotBlank() -> videoLocalPath
            else -> ""
        }

    /**
     * 封面源（优先远程 URL，其次本地路径）
     */
    val coverModel: String
        get() = when {
            // The cover is chosen independently of the play source, so a model can have a cover
            // and still nothing to play.
            snapshotUrl.isNotBlank() -> snapshotUrl
            snapshotLocalPath.isNotBlank() -> snapshotLocalPath
            else -> ""
        }

    /**
     * 是否有可用的视频源（可以播放）
     */
    val hasAnySource: Boolean get() = videoUrl.isNotBlank() || videoLocalPath.isNotBlank()

    companion object {
        /**
         * 从视频消息 JSON 中解析可渲染模型。
         *
         * 既没有播放源、时长也不大于 0，或解析失败时返回 null。
         */
        fun fromJsonElement(elem: JsonElement?): MessageVideoInfo? {
            // A null element is logged in debug builds and rejected before any parsing.
            if (elem == null) {
                if (AppConfig.App.debug)
                    println("🟡 [MsgVideoInfo] fromJsonElement: elem 为 null")
                return null
            }
            return try {
                val obj = elem.jsonObject
                // Duration uses integer division, so 15000 ms becomes 15 s and 999 ms becomes 0. A
                // sub-second video therefore counts as zero duration in the check below.
                val result = MessageVideoInfo(
                    videoLocalPath = obj.pickString("videoPath"),
                    videoUrl = ImMediaUrl.normalize(obj.pickString("videoUrl")),
                    snapshotLocalPath = obj.pickString("snapshotPath"),
                    snapshotUrl = ImMediaUrl.normalize(obj.pickString("snapshotUrl")),
                    width = obj.pickInt("snapshotWidth"),
                    height = obj.pickInt("snapshotHeight"),
                    duration = obj.pickLong("duration") / 1000,
                    size = obj.pickLong("videoSize"),
                )
                // Because of the OR, duration alone is enough: {"duration":15000} returns a model
                // whose playSource is empty and whose hasAnySource is false.
                if (result.hasAnySource || result.duration > 0) {
                    result
                } else {
                    // Logs the fields that led to the rejection: both video sources, the cover URL
                    // and the duration.
                    if (AppConfig.App.debug)
                        println("🟡 [MsgVideoInfo] fromJsonElement: 无可用播放源且时长为0, " +
                            "videoUrl='${result.videoUrl}', videoLocalPath='${result.videoLocalPath}', " +
                            "snapshotUrl='${result.snapshotUrl}', duration=${result.duration}")
                    null
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug)
                    // The raw JSON is cut to 300 characters to keep the log line bounded.
                    println("🟡 [MsgVideoInfo] fromJsonElement 解析失败: ${e.message}, raw=${elem.toString().take(300)}")
                null
            }
        }

        // jsonPrimitive throws on an object or array value, and runCatching turns that into an
        // empty string instead of failing the whole parse.
        private fun JsonObject.pickString(key: String): String =
            runCatching { get(key)?.jsonPrimitive?.content.orEmpty() }.getOrElse { "" }

        // Non-numeric text or an Int overflow gives null from intOrNull, which becomes 0.
        private fun JsonObject.pickInt(key: String): Int =
            runCatching { get(key)?.jsonPrimitive?.intOrNull ?: 0 }.getOrElse { 0 }

        // A decimal such as "15000.5" fails longOrNull and becomes 0, so that duration is treated
        // as missing.
        private fun JsonObject.pickLong(key: String): Long =
            runCatching { get(key)?.jsonPrimitive?.longOrNull ?: 0L }.getOrElse { 0L }
    }
}
