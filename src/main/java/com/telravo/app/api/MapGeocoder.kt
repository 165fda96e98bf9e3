/*
 * Picks the Tencent or AMap backend from the caller's MapProvider for both key lookups and
 * coordinate-to-address requests, reshaping Tencent results into the shared MapAddressResult. Keys
 * are read from AppConfig.MapConfig, and a blank key marks that feature as unavailable.
 */
package com.telravo.app.api

import com.telravo.app.core.config.AppConfig

/** 地图适配层：按传入的来源选择地图服务，调用方不需关心来源。 */
object MapGeocoder {

    /** 当前来源的 Web key（腾讯 key / 高德 Key） */
    fun webKey(provider: MapProvider): String = when (provider) {
        MapProvider.TENCENT -> AppConfig.MapConfig.tencentMapKey
        MapProvider.AMAP -> AppConfig.MapConfig.amapWebKey
    }

    /** 当前来源是否已配置 Web key（逆解析可用） */
    fun isConfigured(provider: MapProvider): Boolean = webKey(provider).isNotBlank()

    /** 当前来源的 JS key 是否已配置（选点页可用） */
    fun isPickerConfigured(provider: MapProvider): Boolean = when (provider) {
        MapProvider.TENCENT -> AppConfig.MapConfig.tencentJsKey.isNotBlank()
        MapProvider.AMAP -> AppConfig.MapConfig.amapJsKey.isNotBlank()
    }

    /** 经纬度 → 地址，按来源分发，结果统一为 [MapAddressResult] */
    suspend fun reverseGeocode(provider: MapProvider, lat: Double, lng: Double): MapAddressResult? =
        when (provider) {
            MapProvider.TENCENT -> TencentMapApi.reverseGeocode(lat, lng)?.toMapAddressResult()
            // AMap results are returned as they come, so a null from either backend reaches the
            // caller unchanged.
            MapProvider.AMAP -> AmapMapApi.reverseGeocode(lat, lng)
        }
}

/** 腾讯逆解析结果 → 统一格式 */
private fun TencentReverseResult.toMapAddressResult() = MapAddressResult(
    address = address,
    province = province,
    city = city,
    district = district,
    street = street,
    streetNumber = streetNumber,
    adcode = adcode
)

/** 把 6 位纯数字行政代码规整为城市代码（前四位 + 00）；其他情况返回去除首尾空白后的原值。 */
fun cityCodeFromAdcode(adcode: String): String {
    val t = adcode.trim()
    if (t.length != 6 || t.any { !it.isDigit() }) return t
    // For example, " 440305 " trims to "440305" and becomes "440300", while "44030" is returned as
    // is.
    return t.take(4) + "00"
}
