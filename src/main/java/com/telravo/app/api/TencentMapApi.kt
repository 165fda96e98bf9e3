/*
 * Calls two Tencent map WebService endpoints, reverse geocoding and administrative district
 * search, through one lazily built Ktor client that both functions share. Both read the key from
 * AppConfig on every call and follow the same path: check the input and key, build the URL, send a
 * GET, require HTTP 200, parse the body as a JSON object and require a numeric status of 0, then
 * map the fields into result objects. Every failure is logged and returned as null or an empty
 * list, while coroutine cancellation is rethrown to the caller.
 */
package com.telravo.app.api

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.core.util.AppLogger

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private const val TAG= "TencentMapApi"

/**
 * 腾讯 WebService API 客户端
 *
 * 提供两个能力：
 * 1. 逆地理编码（reverseGeocode）：经纬度 → 省/市/区/街道/门牌/adcode
 * 2. 行政区划搜索（searchDistricts）：关键词模糊匹配 → 省/市/区 + adcode
 *
 * Key 走统一配置 AppConfig.MapConfig.tencentMapKey；请求用 Ktor。
 */
object TencentMapApi {

    /**
     * Only parseToJsonElement uses this parser, so isLenient matters most here: it lets slightly
     * malformed bodies, such as unquoted strings, still parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * The client is built on first use and reused by both requests. A call that passes any of the
     * 8-second limits throws, and the generic catch in the caller turns that into null or an empty
     * list.
     */
    private val client by lazy {
        HttpClient(createPlatformEngine()) {
            install(HttpTimeout) {
                requestTimeoutMillis = 8_000L
                connectTimeoutMillis = 8_000L
                socketTimeoutMillis = 8_000L
            }
        }
    }

    /** 腾讯地图 Key（运行时从 AppConfig 读取；空串表示未配置） */
    private val webKey: String get() = AppConfig.MapConfig.tencentMapKey.trim()

    // ─── 1. 逆地理编码 ────────────────────────────────────────────
    /**
     * 经纬度逆地理编码。
     *
     * 请求：https://apis.map.qq.com/ws/geocoder/v1/?location=lat,lng&key=xxx&get_poi=0
     * 关闭 POI；行政区划 adcode/province/city/district 由 address_component 提供，为空时回退到 ad_info。
     */
    suspend fun reverseGeocode(lat: Double, lng: Double): TencentReverseResult? {
        // An invalid coordinate returns null before any network call is made.
        if (!isValidCoordinate(lat, lng)) {
            AppLogger.w("TencentMapApi", "逆地理跳过：非法坐标 lat=$lat lng=$lng")
            return null
        }
        // The key is read once per call, so a key changed in config takes effect on the next
        // request.
        val key = webKey
        if (key.isEmpty()) {
            AppLogger.w("TencentMapApi", "腾讯 Key 未配置，跳过逆地理")
            return null
        }

        // The coordinate is sent latitude first, as lat,lng. The key is appended without URL
        // encoding, and get_poi=0 asks the service to leave POI data out of the response.
        val url = buildString {
            append("https://apis.map.qq.com/ws/geocoder/v1/?location=")
            append(formatCoordinate(lat))
            append(",")
            append(formatCoordinate(lng))
            append("&key=")
            append(key)
            append("&get_poi=0")
        }

        return try {
            val response = client.get(url)
            val body = response.bodyAsText()
            // The body is read before the status check so the warning can include its first 300
            // characters.
            if (response.status.value != 200) {
                AppLogger.w("TencentMapApi", "逆地理 HTTP ${response.status.value}: ${body.take(300)}")
                return null
            }

            // A body that is not JSON, or is not a JSON object, becomes null here instead of
            // reaching the generic exception handler.
            val root = runCatching {
                json.parseToJsonElement(body).jsonObject
            }.getOrNull()
            if (root == null) {
                AppLogger.w("TencentMapApi", "逆地理响应不是 JSON: ${body.take(300)}")
                return null
            }

            // A missing or non-numeric status gives null, which also fails the check against 0.
            val status = root.text("status").toIntOrNull()
            if (status != 0) {
                // status!=0 时请检查腾讯 Key 是否开通 WebService API
                AppLogger.w("TencentMapApi", "逆地理失败 status=$status message=${root.text("message")}" +
                    " （非 0 时请检查腾讯 Key 是否开通 WebService API）")
                return null
            }

            val result = root["result"].asObject() ?: run {
                AppLogger.w("TencentMapApi", "逆地理响应缺少 result")
                return null
            }
            val addressComponent: JsonObject = result["address_component"].asObject()
            val adInfo: JsonObject = result["ad_info"].asObject()

            // Province, city, district and adcode fall back to ad_info when the address_component
            // value is blank. For example, an empty address_component city with "X" in ad_info
            // gives city "X". Street and street number have no fallback.
            val parsed = TencentReverseResult(
                address = result.text("address"),
                province = addressComponent.text("province").ifBlank { adInfo.text("province") },
                city = addressComponent.text("city").ifBlank { adInfo.text("city") },
                district = addressComponent.text("district").ifBlank { adInfo.text("district") },
                street = addressComponent.text("street"),
                streetNumber = addressComponent.text("street_number"),
                adcode = addressComponent.text("adcode").ifBlank { adInfo.text("adcode") },
            )

            // This counts as a failure only when all five fields are blank. A response that
            // carries only a street still fails.
            if (parsed.address.isBlank() &&
                parsed.province.isBlank() &&
                parsed.city.isBlank() &&
                parsed.district.isBlank() &&
                parsed.adcode.isBlank()
            ) {
                AppLogger.w("TencentMapApi", "逆地理成功但字段全空，视为失败: ${body.take(300)}")
                return null
            }

            AppLogger.i("TencentMapApi", "逆地理成功: province=${parsed.province}, city=${parsed.city}, district=${parsed.district}, adcode=${parsed.adcode}")
            parsed
        } catch (e: CancellationException) {
            // 协程取消向上抛，不记录为错误
            throw e
        } catch (e: Exception) {
            // Timeouts, network errors and other exceptions all become null, so callers cannot
            // tell them apart from a rejected request.
            AppLogger.w("TencentMapApi", "逆地理请求异常: ${e.message}")
            null
        }
    }

    // ─── 2. 行政区划搜索 ─────────────────────────────────────────
    /**
     * 行政区划模糊搜索（省/市/区县）。
     *
     * 请求：https://apis.map.qq.com/ws/district/v1/search?keyword=xxx&key=xxx
     * 响应 result 是二维数组，此处拉平、按 adcode 去重，最多返回 20 条。
     * 仅返回 level 为 2(市) / 3(区县) / 1+直辖市代码 的行政区。
     */
    suspend fun searchDistricts(keyword: String): List<TencentDistrictResult> {
        // A blank keyword returns an empty list without a request. Otherwise the keyword is
        // trimmed and URL-encoded, but the key is not encoded.
        if (keyword.isBlank()) return emptyList()
        val key = webKey
        if (key.isEmpty()) {
            AppLogger.w("TencentMapApi", "腾讯 Key 未配置，跳过行政区划搜索")
            return emptyList()
        }

        val url = "https://apis.map.qq.com/ws/district/v1/search" +
            "?keyword=${keyword.trim().encodeURLParameter()}&key=$key"

        return try {
            val response = client.get(url)
            val body = response.bodyAsText()
            if (response.status.value != 200) {
                AppLogger.w("TencentMapApi", "行政区划搜索 HTTP ${response.status.value}: ${body.take(200)}")
                return emptyList()
            }

            val root = runCatching {
                json.parseToJsonElement(body).jsonObject
            }.getOrNull() ?: return emptyList()

            val status = root.text("status").toIntOrNull()
            if (status != 0) {
                AppLogger.w("TencentMapApi", "行政区划搜索失败 status=$status message=${root.text("message")}")
                return emptyList()
            }

            // result 是二维数组；平铺成一维，过滤市/区县
            val resultArray = root["result"] as? JsonArray ?: return emptyList()
            // Matches from every inner row are collected in response order. The result then keeps
            // the first entry for each adcode and returns at most 20 of them.
            val all = ArrayList<TencentDistrictResult>()
            resultArray.forEach { row ->
                (row as? JsonArray)?.forEach { item ->
                    val obj = item as? JsonObject ?: return@forEach
                    // A missing or non-numeric level becomes 0, and level 0 never passes the
                    // filter below.
                    val level = obj.text("level").toIntOrNull() ?: 0
                    val adcode = obj.text("id")
                    // 保留市/区县(2/3)，以及 level 1 中的直辖市
                    val isCityOrDistrict = level in 2..3
                    // For example, a level-1 entry with id "310000" is kept, while a level-1 entry
                    // whose id is not in the set is dropped.
                    val isMunicipality = level == 1 && adcode in MUNICIPALITY_CODES
                    if (adcode.isNotBlank() && (isCityOrDistrict || isMunicipality)) {
                        all.add(
                            TencentDistrictResult(
                                adcode = adcode,
                                name = obj.text("name"),
                                fullName = obj.text("fullname"),
                                level = level,
                                address = obj.text("address"),
                            )
                        )
                    }
                }
            }
            // 去重 + 限制数量
            all.distinctBy { it.adcode }.take(20)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine scope still sees it.
            throw e
        } catch (e: Exception) {
            // An error here returns the same empty list as a search with no matches.
            AppLogger.w("TencentMapApi", "行政区划搜索异常: ${e.message}")
            emptyList()
        }
    }
}

/**
 * These are the level-1 codes that searchDistricts keeps in addition to every level-2 and level-3
 * entry.
 */
internal val MUNICIPALITY_CODES = setOf("110000", "120000", "310000", "500000")
