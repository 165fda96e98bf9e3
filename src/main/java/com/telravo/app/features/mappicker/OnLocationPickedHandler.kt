/*
 * Turns a picked-location JSON payload from the web bridge into a MapPickerLocationData. Parsing
 * and coordinate checks run on the calling thread, and the JS caller gets exactly one reply: 400,
 * 200 or 500. The values parsed there are captured by a coroutine on mapPickerScope. That
 * coroutine fetches a static map, runs reverse geocoding only when a region field is missing, and
 * then hands the merged result to onPicked.
 */
package com.telravo.app.features.mappicker

import com.telravo.app.api.MapGeocoder
import com.telravo.app.api.MapProvider
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.webview.NativeBridgeHandler
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 选点结果回包 Handler —— 监听 Web → Android 的 `onLocationPicked`
 *
 * 1. **立即回包** code=200，让 JS 侧立刻拿到结果
 * 2. **异步** 拉静态地图 + 逆地理补齐 → 构建 [MapPickerLocationData] → 回调 [onPicked]
 */
internal class OnLocationPickedHandler(
    private val provider: MapProvider,
    private val onPicked: (MapPickerLocationData) -> Unit
) : NativeBridgeHandler {

    override fun methodName(): String = "onLocationPicked"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        try {
            // An empty string becomes an empty object, so it ends in the 400 branch rather than a
            // parse exception.
            val safeParams = paramsJson.ifEmpty { "{}" }
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE2 [MapPicker] onLocationPicked 收到数据: $safeParams")
            }

            // jsonObject throws if the root is not an object, for example an array, and the catch
            // below turns that into a 500 reply.
            val root = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
                .parseToJsonElement(safeParams).jsonObject
            val latlng = root["latlng"]?.jsonObject
            // The value is read as primitive content, so both 31.2 and "31.2" parse; a missing or
            // non-numeric value becomes 0.0.
            val lat = latlng?.get("lat")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            val lng = latlng?.get("lng")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            val province = root.safeStr("province")
            val city = root.safeStr("city")
            val district = root.safeStr("district")
            // Keys are tried in order, and whitespace-only values are skipped; for example, adcode
            // "  " and citycode "0571" give "0571".
            val adcode = listOf("adcode", "citycode", "city_code")
                .firstNotNullOfOrNull { key -> root.safeStr(key).trim().takeIf { it.isNotEmpty() } }
                .orEmpty()
            // All four fields must be non-blank to skip reverse geocoding, so one missing field
            // triggers the lookup.
            val hasGeographyPayload = province.isNotBlank() && city.isNotBlank() && district.isNotBlank() && adcode.isNotBlank()

            // ① 坐标合法性
            if (lat == 0.0 || lng == 0.0) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [MapPicker] 非法坐标 lat=$lat lng=$lng")
                }
                callback("""{"code":400,"msg":"invalid latlng","data":null}""")
                return
            }

            // ② 立即回包让 Web 侧 Promise resolve（不带地址）
            val okResp = buildJsonObject {
                put("code", 200)
                put("msg", "ok")
                put("data", buildJsonObject { put("received", true) })
            }.toString()
            callback(okResp)

            // ③ 异步：补齐 mapImg + 回调 UI 层
            mapPickerScope.launch {
                val mapImg = fetchStaticMap(provider, lat, lng)
                // 外层 JS 已传的字段保持原样；省市区/adcode 任一缺失时再逆地理补齐。
                val fallbackLocation = if (!hasGeographyPayload) MapGeocoder.reverseGeocode(provider, lat, lng) else null
                val resolvedProvince = province.ifBlank { fallbackLocation?.province.orEmpty() }
                // If both the payload and the geocoder lack a city, province is used; for example,
                // city "" and province "X" give city "X".
                val resolvedCity = city.ifBlank { fallbackLocation?.city.orEmpty() }.ifBlank { resolvedProvince }
                val resolvedDistrict = district.ifBlank { fallbackLocation?.district.orEmpty() }
                val resolvedAdcode = adcode.ifBlank { fallbackLocation?.adcode.orEmpty() }
                val data = MapPickerLocationData(
                    name = root.safeStr("poiname"),
                    addr = root.safeStr("poiaddress").ifBlank { fallbackLocation?.address.orEmpty() },
                    lat = lat,
                    lng = lng,
                    province = resolvedProvince,
                    city = resolvedCity,
                    district = resolvedDistrict,
                    adcode = resolvedAdcode,
                    provider = provider,
                    mapImg = mapImg
                )
                // This only logs; data is still delivered with blank fields.
                if (!hasGeographyPayload && fallbackLocation == null) {
                    if (AppConfig.App.debug) {
                        println("\uD83D\uDFE1 [MapPicker] 选点回包缺省市区/adcode，逆地理也没补上（provider=${provider.shortName}），交由上层手动填写")
                    }
                }
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE2 [MapPicker] 位置就绪: provider=${data.provider.shortName}, name=${data.name}, addr=${data.addr}, lat=${data.lat}, lng=${data.lng}, adcode=${data.adcode}, hasMapImg=${mapImg != null}")
                }
                onPicked(data)
            }
        } catch (e: Exception) {
            // This reply is reached only for failures before the coroutine launch, such as
            // malformed JSON or a non-object root or latlng.
            AppLogger.e("MapPicker", "onLocationPicked 解析失败: ${e.message}", e)
            val errorResp = buildJsonObject {
                put("code", 500)
                put("msg", "parse error: ${e.message}")
                put("data", JsonNull)
            }.toString()
            callback(errorResp)
        }
    }

    /**
     * runCatching absorbs jsonPrimitive throwing on an object or array value; a JSON null or a
     * missing key yields "".
     */
    private fun JsonObject.safeStr(key: String): String =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
}
