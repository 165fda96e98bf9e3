/*
 * Writes console logs that start with an emoji level marker and a [tag] prefix, and prints nothing
 * unless AppConfig.App.debug is on, except for the crash overloads, which always print. The JSON
 * helpers parse text into a JsonElement and re-encode it with the pretty printer, falling back to
 * the raw text when either step throws. Maps and lists are turned into JSON trees recursively
 * before printing, and API request logging masks chosen header values and body fields first.
 */
package com.telravo.app.core.util

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 内部日志工具
 *
 * 除崩溃日志外，仅在 AppConfig.App.debug 开启时输出。
 * 统一日志标签格式，包含调用方 Tag 和消息，方便开发期调试与定位。
 */
object AppLogger {
    /**
     * Two-space-indent printer shared by formatJson, jsonElement, obj and formatAndMask for all
     * readable output.
     */
    private val prettyJson = Json { prettyPrint = true; prettyPrintIndent = "  " }
    /**
     * Single-line encoder used only on the Map path of obj; its output is then passed back through
     * formatJson to be pretty-printed.
     */
    private val compactJson = Json { prettyPrint = false; encodeDefaults = true }

    // ==================== 基础日志 ====================

    fun d(tag: String, msg: () -> String) {
        // The message is a lambda so the string is built only when debug is on, and the same holds
        // for i and w.
        if (AppConfig.App.debug) println("🔵 [$tag] ${msg()}")
    }

    fun i(tag: String, msg: () -> String) {
        if (AppConfig.App.debug) println("🟢 [$tag] ${msg()}")
    }

    fun w(tag: String, msg: () -> String) {
        if (AppConfig.App.debug) println("🟡 [$tag] ${msg()}")
    }

    fun d(tag: String, msg: String) = d(tag) { msg }

    fun i(tag: String, msg: String) = i(tag) { msg }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        w(tag) { msg }
        if (AppConfig.App.debug) throwable?.printStackTrace()
    }

    /** 单参数形式：消息已自带 emoji 与 [tag] 前缀，原样输出。 */
    fun d(msg: String) {
        if (AppConfig.App.debug) println(msg)
    }

    fun d(msg: () -> String) {
        if (AppConfig.App.debug) println(msg())
    }

    fun i(msg: String) = d(msg)

    fun w(msg: String) = d(msg)

    /** d / i / w 的长名字 */
    fun debug(tag: String, msg: String) = d(tag, msg)

    fun info(tag: String, msg: String) = i(tag, msg)

    fun warn(tag: String, msg: String) = w(tag, msg)

    /** 普通打印，等同 [d] */
    fun p(tag: String, msg: String) = d(tag, msg)

    /**
     * Unlike d, i and w, msg is a plain String, so the caller evaluates it even when output is
     * suppressed.
     */
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        if (!AppConfig.App.debug) return
        println("🔴 [$tag] $msg")
        throwable?.printStackTrace()
    }

    /** 崩溃级别错误（总是输出，不受 debug 控制） */
    fun crash(tag: String, msg: String) {
        println("💥 [CRASH] [$tag] $msg")
    }

    fun crash(tag: String, throwable: Throwable) {
        // simpleName is null for anonymous classes, and the line then shows "null".
        println("💥 [CRASH] [$tag] ${throwable::class.simpleName}: ${throwable.message}")
        throwable.printStackTrace()
    }

    fun crash(tag: String, msg: String, throwable: Throwable) {
        println("💥 [CRASH] [$tag] $msg")
        println("   ${throwable::class.simpleName}: ${throwable.message}")
        throwable.printStackTrace()
    }

    // ==================== JSON 日志 ====================

    /** 打印任意 JSON 字符串（自动格式化） */
    fun json(tag: String, label: String, jsonString: String) {
        if (!AppConfig.App.debug) return
        val formatted = formatJson(jsonString)
        println("📋 [$tag] $label:\n$formatted")
    }

    /** 打印 JsonElement（自动序列化） */
    fun jsonElement(tag: String, label: String, element: JsonElement) {
        if (!AppConfig.App.debug) return
        try {
            println("📋 [$tag] $label:\n${prettyJson.encodeToString(JsonElement.serializer(), element)}")
        } catch (_: Exception) {
            println("📋 [$tag] $label:\n$element")
        }
    }

    /** 格式化 JSON 字符串；解析失败时原样返回 */
    fun formatJson(raw: String): String {
        return try {
            // Parses with the default Json instance, so {"a":1} comes back on several indented
            // lines, while text that is not JSON is returned unchanged.
            val element = Json.parseToJsonElement(raw)
            prettyJson.encodeToString(JsonElement.serializer(), element)
        } catch (_: Exception) {
            raw
        }
    }

    // ==================== 任意对象日志 ====================

    /** 打印任意对象（自动转 JSON 字符串） */
    fun obj(tag: String, label: String, value: Any?) {
        if (!AppConfig.App.debug) return
        // Any conversion failure on the Map or JsonElement path falls back to toString rather than
        // dropping the log line.
        val text = when (value) {
            null -> "null"
            is String -> value
            is Map<*, *> -> {
                try {
                    // The map is first converted to a tree, encoded compactly, then reparsed and
                    // pretty-printed by formatJson.
                    formatJson(compactJson.encodeToString(JsonElement.serializer(), mapToJsonElement(value)))
                } catch (_: Exception) {
                    value.toString()
                }
            }
            is JsonElement -> {
                try { prettyJson.encodeToString(JsonElement.serializer(), value) } catch (_: Exception) { value.toString() }
            }
            else -> value.toString()
        }
        println("📦 [$tag] $label: $text")
    }

    /** 将 Map 转换为 JsonElement */
    private fun mapToJsonElement(map: Map<*, *>): JsonElement = JsonObject(
        map.entries.associate { (k, v) ->
            (k?.toString() ?: "null") to when (v) {
                // Keys become strings through toString, and a null key becomes "null"; keys 1 and
                // "1" both map to "1", so associate keeps the later entry.
                null -> JsonPrimitive("null")
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                is String -> JsonPrimitive(v)
                is Map<*, *> -> mapToJsonElement(v)
                is List<*> -> listToJsonElement(v)
                else -> JsonPrimitive(v.toString())
            }
        }
    )

    /** 将 List<Any?> 转换为 JsonElement */
    private fun listToJsonElement(list: List<*>): JsonElement = JsonArray(
        list.map { item ->
            when (item) {
                // Uses the same element mapping as the map case, so nested lists and maps of any
                // depth convert recursively.
                null -> JsonPrimitive("null")
                is Number -> JsonPrimitive(item)
                is Boolean -> JsonPrimitive(item)
                is String -> JsonPrimitive(item)
                is Map<*, *> -> mapToJsonElement(item)
                is List<*> -> listToJsonElement(item)
                else -> JsonPrimitive(item.toString())
            }
        }
    )

    // ==================== API 专用日志 ====================

    /** 敏感字段名（需脱敏显示） */
    private val SENSITIVE_HEADERS = setOf("authorization", "token", "cookie", "sign")
    /**
     * Body field names match exactly and by case, which is why there are spelling variants; header
     * names are lowercased before lookup.
     */
    private val SENSITIVE_FIELDS = setOf("password", "passWord", "pass_word", "pwd", "secret", "token")

    /** 打印 API 请求（method + url + headers + body） */
    fun apiRequest(method: String, url: String, headers: Map<String, String> = emptyMap(), body: String? = null) {
        if (!AppConfig.App.debug) return
        println("═".repeat(48) + " API REQUEST ═")
        println("▶ [$method] $url")
        if (headers.isNotEmpty()) {
            println("▶ Headers:")
            // Because the header name is lowercased, both Authorization and AUTHORIZATION are
            // masked.
            headers.forEach { (k, v) ->
                val display = if (k.lowercase() in SENSITIVE_HEADERS) mask(v) else v
                println("    $k: $display")
            }
        }
        if (body != null) {
            println("▶ Body:")
            // JSON bodies are masked and pretty-printed; other text prints as given.
            val display = formatAndMask(body)
            println(display)
        }
        println()
    }

    /** 打印 API 响应（status code + elapsed ms + body） */
    fun apiResponse(statusCode: Int, durationMs: Long, body: String) {
        if (!AppConfig.App.debug) return
        // For example, 204 gives ✅, 404 gives ⚠️, and 302 or 500 fall to 🔴.
        val icon = when (statusCode) {
            in 200..299 -> "✅"
            in 400..499 -> "⚠️"
            else -> "🔴"
        }
        println("$icon [$statusCode] ⏱ ${durationMs}ms")
        println("▶ Body:")
        println(formatJson(body))
        println("═".repeat(67))
        println()
    }

    /** 打印 API 失败 */
    fun apiError(url: String, durationMs: Long, error: Throwable) {
        if (!AppConfig.App.debug) return
        println("🔴 [FAILED] $url ⏱ ${durationMs}ms")
        println("▶ Error: ${error.message}")
        error.printStackTrace()
        println("═".repeat(67))
        println()
    }

    // ==================== 内部工具 ====================

    /** 格式化 JSON + 脱敏 */
    private fun formatAndMask(raw: String): String {
        return try {
            val element = Json.parseToJsonElement(raw)
            // Masking works on the parsed tree, so the output is re-encoded JSON rather than the
            // original text.
            val masked = maskSensitive(element)
            prettyJson.encodeToString(JsonElement.serializer(), masked)
        } catch (_: Exception) {
            raw
        }
    }

    /** 递归脱敏 */
    private fun maskSensitive(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.map { (k, v) ->
                when {
                    // The whole value of a matching key, object or array included, becomes the
                    // string "***"; other values are walked, so {"user":{"pwd":"x"}} shows pwd as
                    // "***".
                    k in SENSITIVE_FIELDS -> k to JsonPrimitive("***")
                    else -> k to maskSensitive(v)
                }
            }.toMap()
        )
        else -> element
    }

    /** 脱敏显示 */
    private fun mask(value: String): String {
        // A 16-character value keeps its first 8 characters followed by ****, while 10 characters
        // or fewer show only ****.
        return if (value.length > 10) value.take(8) + "****" else "****"
    }
}
