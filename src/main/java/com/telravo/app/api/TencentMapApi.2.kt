package com.telravo.app.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG= "TencentMapApi"

internal fun JsonObject.text(key: String): String = this[key].textValue()

/**
 * Missing, JSON null or non-primitive values all read as "".
 */
private fun JsonElement?.textValue(): String {
    if (this == null || this is JsonNull) return ""
    return runCatching { jsonPrimitive.content }
        .getOrDefault("")
        .trim()
}

internal fun JsonElement?.asObject(): JsonObject {
    if (this == null || this is JsonNull) return JsonObject(emptyMap())
    return runCatching { jsonObject }.getOrDefault(JsonObject(emptyMap()))
}

/**
 * Rounds to six decimals and keeps the sign apart, so the whole and fractional parts are never
 * negative. For example, -116.3974 gives "-116.397400".
 */
internal fun formatCoordinate(value: Double): String {
    val sign = if (value < 0) "-" else ""
    val abs = kotlin.math.abs(value)
    val scaled = kotlin.math.round(abs * 1_000_000).toLong()
    val whole = scaled / 1_000_000
    val decimal = (scaled % 1_000_000).toString().padStart(6, '0')
    return "$sign$whole.$decimal"
}

/**
 * Rejects the exact (0, 0) point as well as out-of-range values.
 */
internal fun isValidCoordinate(lat: Double, lng: Double): Boolean =
    lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

internal val MUNICIPALITY_CODES = setOf("110000", "120000", "310000", "500000")
