/*
 * Turns the picture element of a chat message's JSON into a small display model and picks which
 * image to show. fromJsonElement reads the nested sourcePicture and snapshotPicture objects and a
 * top-level sourcePath, and passes both URLs through ImMediaUrl.normalize. The pick helpers turn
 * missing or mistyped fields into an empty string or zero. displayModel and hasAnySource then
 * check the same three fields in the same order.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.media.ImMediaUrl
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 消息里图片元素的最小展示模型。
 *
 * 展示时优先 source URL，其次 snapshot URL，最后回退到本地路径。
 */
data class MessagePictureInfo(
    val localPath: String = "",
    val sourceUrl: String = "",
    val snapshotUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0,
) {
    /**
     * Blank strings count as absent, so a whitespace-only sourceUrl falls through to snapshotUrl.
     */
    val displayModel: String
        get() = when {
            sourceUrl.isNotBlank() -> sourceUrl
            snapshotUrl.isNotBlank() -> snapshotUrl
            localPath.isNotBlank() -> localPath
            else -> ""
        }

    /**
     * Covers the same three fields as displayModel, so displayModel is non-empty exactly when this
     * is true.
     */
    val hasAnySource: Boolean
        get() = sourceUrl.isNotBlank() || snapshotUrl.isNotBlank() || localPath.isNotBlank()

    companion object {
        /**
         * 从图片消息 JSON 中解析展示模型；解析失败或没有任何可用图源时返回 null。
         */
        fun fromJsonElement(elem: JsonElement?): MessagePictureInfo? {
            // A null element returns before the try, so it never reaches jsonObject.
            if (elem == null) return null
            return try {
                val obj = elem.jsonObject
                val sourceObj = obj.pickObject("sourcePicture")
                val thumbObj = obj.pickObject("snapshotPicture")
                // Width, height and size come only from sourcePicture; without that object they
                // stay 0 even if snapshotPicture has them.
                val modelObj = sourceObj
                MessagePictureInfo(
                    localPath = obj.pickString("sourcePath"),
                    sourceUrl = ImMediaUrl.normalize(sourceObj?.pickString("url").orEmpty()),
                    snapshotUrl = ImMediaUrl.normalize(thumbObj?.pickString("url").orEmpty()),
                    width = modelObj?.pickInt("width") ?: 0,
                    height = modelObj?.pickInt("height") ?: 0,
                    size = modelObj?.pickLong("size") ?: 0L,
                ).takeIf { it.hasAnySource }
            } catch (e: Exception) {
                // Reached, for example, when elem is a primitive or array and jsonObject throws.
                null
            }
        }

        /** 取嵌套的 JSON 对象；字段缺失或不是对象时返回 null。 */
        private fun JsonObject.pickObject(key: String): JsonObject? =
            get(key)?.let { runCatching { it.jsonObject }.getOrNull() }

        // jsonPrimitive throws on an object or array value, and runCatching turns that into an
        // empty string.
        private fun JsonObject.pickString(key: String): String =
            runCatching { get(key)?.jsonPrimitive?.content.orEmpty() }.getOrElse { "" }

        // intOrNull gives null for text such as "abc" or for numbers outside the Int range, and ?:
        // maps that to 0.
        private fun JsonObject.pickInt(key: String): Int =
            runCatching { get(key)?.jsonPrimitive?.intOrNull ?: 0 }.getOrElse { 0 }

        // longOrNull does not parse decimals, so "size":"12.5" yields 0.
        private fun JsonObject.pickLong(key: String): Long =
            runCatching { get(key)?.jsonPrimitive?.longOrNull ?: 0L }.getOrElse { 0L }
    }
}
