package com.telravo.app.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "AmapMapApi"

internal fun JsonElement?.textValue(): String {
    if (this == null || this is JsonNull) return ""
    // Objects and arrays are not primitives, so they give "" instead of throwing.
    return runCatching { jsonPrimitive.content }.getOrDefault("").trim()
}

internal fun JsonObject.text(key: String): String =
    this[key].textValue()

internal fun JsonElement?.asObject(): JsonObject =
    if (this == null || this is JsonNull) JsonObject(emptyMap())
    else runCatching { jsonObject }.getOrNull() ?: JsonObject(emptyMap())

/**
 * 将经纬度格式化为固定 6 位小数的字符串，避免 Double.toString 对极小值（如 1.0E-5）使用科学计数法。
 */
internal fun formatCoordinate(value: Double): String {
    val sign = if (value < 0.0) "-" else ""
    val absValue = kotlin.math.abs(value)
    // Sign is split off so the remainder stays non-negative. Example: 1.0E-5 → scaled 10 →
    // "0.000010"; -116.3975 → 116397500 → "-116.397500".
    val scaled = (absValue * 1e6).let { kotlin.math.round(it).toLong() }
    val intPart = scaled / 1_000_000
    val fracPart = scaled % 1_000_000
    return "$sign$intPart.${fracPart.toString().padStart(6, '0')}"
}

internal fun isValidCoordinate(lat: Double, lng: Double): Boolean {
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
    // (0, 0) is within range but is still rejected.
    if (lat == 0.0 && lng == 0.0) return false
    return true
}
