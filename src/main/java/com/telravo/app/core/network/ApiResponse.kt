/*
 * Wraps a response body that must be a JSON object, reading the envelope fields code, msg, data
 * and the paging fields, and decoding data (or a rows array) into typed values. Each instance has
 * its own lenient parser. Missing fields fall back to defaults, so a body without code counts as
 * success.
 */
package com.telravo.app.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

class ApiResponse(val rawBody: JsonElement) {

    /**
     * Construction throws if the top-level body is not a JSON object.
     */
    val jsonObj: JsonObject = rawBody.jsonObject

    /**
     * Unknown keys are skipped, and coerceInputValues lets null or invalid values fall back to
     * property defaults. It is published so the inline getters can reach it.
     */
    @PublishedApi
    internal val jsonParser: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    val code: Int get() = jsonObj["code"]?.jsonPrimitive?.int ?: 200
    val msg: String get() = jsonObj["msg"]?.jsonPrimitive?.content ?: ""

    val isSuccess: Boolean get() = code == 200

    /**
     * A missing data key yields JsonNull, so getData returns null instead of failing. json still
     * throws when data is absent or not an object.
     */
    fun dataElement(): JsonElement = jsonObj["data"] ?: kotlinx.serialization.json.JsonNull

    val json: JsonObject get() = dataElement().jsonObject

    @PublishedApi
    internal inline fun <reified T> dataToObject(el: JsonElement): T? = when (el) {
        is JsonNull -> null
        else -> jsonParser.decodeFromJsonElement(jsonParser.serializersModule.serializer<T>(), el)
    }

    /**
     * Decoding errors propagate from here, unlike in getList.
     */
    fun <T> getData(serializer: KSerializer<T>): T? = when (val element = dataElement()) {
        is JsonNull -> null
        else -> jsonParser.decodeFromJsonElement(serializer, element)
    }

    inline fun <reified T> getData(): T? = when (val element = dataElement()) {
        is JsonNull -> null
        else -> jsonParser.decodeFromJsonElement(jsonParser.serializersModule.serializer<T>(), element)
    }

    fun <T> getList(serializer: KSerializer<T>): List<T> {
        // Tries data first, then rows. If any single element fails to decode, the whole result
        // becomes an empty list.
        val arr = (jsonObj["data"] as? JsonArray) ?: (jsonObj["rows"] as? JsonArray) ?: return emptyList()
        return try {
            arr.map { jsonParser.decodeFromJsonElement(serializer, it) }
        } catch (_: Exception) { emptyList() }
    }

    inline fun <reified T> getList(): List<T> {
        val arr = (jsonObj["data"] as? JsonArray) ?: (jsonObj["rows"] as? JsonArray) ?: return emptyList()
        return try {
            val ser = jsonParser.serializersModule.serializer<T>()
            arr.map { jsonParser.decodeFromJsonElement(ser, it) }
        } catch (_: Exception) { emptyList() }
    }

    val total: Long get() = jsonObj["total"]?.jsonPrimitive?.longOrNull ?: 0L
    val pageNum: Int get() = jsonObj["pageNum"]?.jsonPrimitive?.intOrNull ?: 1
    val pageSize: Int get() = jsonObj["pageSize"]?.jsonPrimitive?.intOrNull ?: 10
    /**
     * With pageNum 2, pageSize 10 and total 25, 20 < 25 means more pages remain. When all three
     * fields are missing, 10 < 0 gives false.
     */
    val hasMore: Boolean get() = (pageNum * pageSize) < total

    override fun toString(): String =
        "ApiResponse(code=$code, msg=$msg, body=$rawBody)"
}
