/*
 * Holds a small client for the Amap web service with two calls: reverse geocoding into a
 * MapAddressResult, and static map image bytes. The top-level helpers make JSON reads total,
 * turning missing, null or wrongly shaped values into "" or an empty object, and format
 * coordinates without exponent notation. Both calls check the coordinate and the configured key
 * first, then build a GET URL with longitude before latitude, and send it through one shared,
 * lazily built HttpClient. Coroutine cancellation is rethrown, while every other failure is logged
 * in debug mode and yields null.
 */
package com.telravo.app.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

private const val TAG = "AmapMapApi"

/**
 * Objects and arrays make jsonPrimitive throw, and runCatching turns that into ""; primitives are
 * trimmed, so JsonPrimitive(" 110000 ") gives "110000".
 */
internal fun JsonElement?.textValue(): String {
    if (this == null || this is JsonNull) return ""
    return runCatching { jsonPrimitive.content }.getOrDefault("").trim()
}

internal fun JsonObject.text(key: String): String =
    this[key].textValue()

/**
 * Never returns null: anything that is not a JSON object, such as an array or a string, becomes an
 * empty object.
 */
internal fun JsonElement?.asObject(): JsonObject =
    if (this == null || this is JsonNull) JsonObject(emptyMap())
    else runCatching { jsonObject }.getOrNull() ?: JsonObject(emptyMap())

/**
 * 将经纬度格式化为固定 6 位小数的字符串，避免 Double.toString 对极小值（如 1.0E-5）使用科学计数法。
 */
internal fun formatCoordinate(value: Double): String {
    val sign = if (value < 0.0) "-" else ""
    val absValue = kotlin.math.abs(value)
    // Rounds to whole millionths before splitting. For 116.3974284: 116397428.4 rounds to
    // 116397428, giving int part 116 and fraction 397428. A tiny negative that rounds to zero
    // keeps its sign, so -1e-7 gives "-0.000000".
    val scaled = (absValue * 1e6).let { kotlin.math.round(it).toLong() }
    val intPart = scaled / 1_000_000
    val fracPart = scaled % 1_000_000
    // padStart keeps the leading zeros of the fraction, so -0.00001 gives scaled 10 and the result
    // "-0.000010".
    return "$sign$intPart.${fracPart.toString().padStart(6, '0')}"
}

internal fun isValidCoordinate(lat: Double, lng: Double): Boolean {
    // The bounds are inclusive, and NaN fails both range checks, so NaN is rejected here.
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return false
    // Exactly (0, 0) is treated as an unset location, not as a real point.
    if (lat == 0.0 && lng == 0.0) return false
    return true
}

/**
 * Amap web service client.
 *
 * Reverse geocoding and static map requests use the Amap Web service Key.
 */
object AmapMapApi {
    /**
     * Lenient parsing with unknown keys ignored, shared by the JSON parsing in this object.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** 缺失、JSON null 或非对象时给空对象 */
    private fun asObject(element: JsonElement?): JsonObject = element.asObject()

    /**
     * Built on the first request and reused by both calls afterwards; request, connect and socket
     * timeouts are each 8 seconds.
     */
    private val client: HttpClient by lazy {
        HttpClient(createPlatformEngine()) {
            install(HttpTimeout) {
                requestTimeoutMillis = 8000L
                connectTimeoutMillis = 8000L
                socketTimeoutMillis = 8000L
            }
        }
    }

    val isConfigured: Boolean
        get() = AppConfig.MapConfig.amapWebKey.isNotBlank()

    /**
     * Read from AppConfig on every access, so a key changed at runtime is used by the next call.
     */
    private val webKey: String
        get() = AppConfig.MapConfig.amapWebKey.trim()

    suspend fun reverseGeocode(lat: Double, lng: Double): MapAddressResult? {
        if (!isValidCoordinate(lat, lng)) {
            if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理跳过：非法坐标 lat=$lat lng=$lng")
            return null
        }
        val key = webKey
        if (key.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [AmapMapApi] 高德 Web 服务 Key 未配置，跳过逆地理")
            return null
        }

        // The location is "lng,lat" with six decimals each, and the search radius is 1000.
        val url = "https://restapi.amap.com/v3/geocode/regeo" +
                "?key=$key" +
                "&location=${formatCoordinate(lng)},${formatCoordinate(lat)}" +
                "&extensions=base" +
                "&radius=1000"

        return try {
            val response = client.request(url) { method = HttpMethod.Get }
            // The body is read before the status check so that the first 300 characters can be
            // logged on HTTP errors.
            val body = response.bodyAsText()
            val status = response.status.value
            if (status != 200) {
                if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理 HTTP $status: ${body.take(300)}")
                return null
            }

            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            if (root == null) {
                if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理响应不是 JSON: ${body.take(300)}")
                return null
            }

            // Success is the string "1"; text() returns the primitive's content, so a numeric 1
            // also matches.
            val successStatus = root.text("status")
            if (successStatus != "1") {
                if (AppConfig.App.debug) {
                    println(
                        "🟡 [AmapMapApi] 逆地理失败 status=${successStatus} info=${root.text("info")} " +
                                "infocode=${root.text("infocode")}（请检查高德 Key 是否开通 Web 服务）"
                    )
                }
                return null
            }

            // asObject never returns null, so a missing regeocode gives an empty object; its
            // fields then come out blank, and the all-blank check below returns null.
            val regeo = asObject(root["regeocode"]) ?: run {
                if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理响应缺少 regeocode")
                return null
            }
            val component = asObject(regeo["addressComponent"])
            val province = component.text("province")
            // When city is blank the province value is reused, so city is only empty when province
            // is empty too.
            val city = component.text("city").ifBlank { province }
            val district = component.text("district")
            val adcode = component.text("adcode")
            val streetNumber = component["streetNumber"]
            val streetObject = asObject(streetNumber)
            // An object streetNumber joins street and number, so {"street":"Main
            // Rd","number":"12"} gives "Main Rd12"; any other shape goes through textValue and may
            // give "".
            val streetDetail = if (streetObject.isNotEmpty()) {
                "${streetObject.text("street")}${streetObject.text("number")}"
            } else {
                streetNumber.textValue()
            }
            val result = MapAddressResult(
                address = regeo.text("formatted_address"),
                province = province,
                city = city,
                district = district,
                street = component.text("street"),
                streetNumber = streetDetail,
                adcode = adcode,
            )
            // The street fields are left out of this check, so a result carrying only street data
            // is still rejected.
            if (result.address.isBlank() && result.province.isBlank() && result.city.isBlank() &&
                result.district.isBlank() && result.adcode.isBlank()
            ) {
                if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理成功但字段全空，视为失败: ${body.take(300)}")
                return null
            }
            if (AppConfig.App.debug) {
                println(
                    "🟢 [AmapMapApi] 逆地理成功: province=${result.province}, city=${result.city}, " +
                            "district=${result.district}, adcode=${result.adcode}"
                )
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AmapMapApi] 逆地理请求异常: ${e.message}")
            null
        }
    }

    suspend fun staticMap(
        lat: Double,
        lng: Double,
        zoom: Int = 16,
        width: Int = 600,
        height: Int = 360,
    ): ByteArray? {
        if (!isValidCoordinate(lat, lng)) return null
        val key = webKey
        if (key.isEmpty()) return null

        val location = "${formatCoordinate(lng)},${formatCoordinate(lat)}"
        // The size is written as "width*height", for example "600*360", and the "mid,,A" marker is
        // placed on the same point as the map centre.
        val url = "https://restapi.amap.com/v3/staticmap" +
                "?key=$key" +
                "&location=$location" +
                "&zoom=$zoom" +
                "&size=${width}*${height}" +
                "&markers=mid,,A:$location"

        return try {
            val response = client.request(url) { method = HttpMethod.Get }
            val bytes = response.readBytes()
            // Bytes are returned only for HTTP 200 with a non-empty body. A body whose first byte
            // is '{' is treated as an error reply, unless it is that single byte alone.
            if (response.status.value == 200 && bytes.isNotEmpty()) {
                // 避免错误文本被当图片保存。
                if (bytes.size > 1 && bytes[0] == '{'.code.toByte()) {
                    if (AppConfig.App.debug) {
                        println("🟡 [AmapMapApi] 静态图返回错误 JSON: ${bytes.decodeToString().take(300)}")
                    }
                    null
                } else bytes
            } else {
                // Covers both non-200 status codes and an empty 200 body.
                if (AppConfig.App.debug) println("🟡 [AmapMapApi] 静态图失败 HTTP ${response.status.value}")
                null
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AmapMapApi] 静态图请求异常: ${e.message}")
            null
        }
    }
}
