/*
 * Keeps the latest valid device fix in SettingsManager as a "lat,lon,accuracy" string plus a save
 * timestamp, and the loader returns it only while that timestamp is recent and the text parses,
 * otherwise null. Saving and loading share the two keys, so nothing loads before a save. Distance
 * between samples uses the haversine formula.
 */
@file:JvmName("DeviceLocationKt")

package com.telravo.app.features.chat.location

import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Default max age: 600,000 ms is ten minutes.
 */
const val LAST_DEVICE_LOCATION_MAX_AGE_MS = 600_000L
private const val LAST_LOCATION_AT_KEY = "last_device_location_at"
private const val LAST_LOCATION_KEY = "last_device_location"

/** 保存最近一次设备定位（坐标无效时忽略）。 */
fun saveLastDeviceLocation(loc: DeviceLocation) {
    runCatching {
        // runCatching is inline, so this return leaves the whole function and neither key is
        // written.
        if (!isValidLatLng(loc.latitude, loc.longitude)) return
        SettingsManager.put(
            LAST_LOCATION_KEY,
            "${loc.latitude},${loc.longitude},${loc.accuracyMeters}",
        )
        SettingsManager.put(LAST_LOCATION_AT_KEY, currentTimeMillis())
    }
}

/** 读取记忆定位，过期（超过 [maxAgeMillis]）或损坏返回 null。 */
fun loadLastDeviceLocation(maxAgeMillis: Long = LAST_DEVICE_LOCATION_MAX_AGE_MS): DeviceLocation? {
    return runCatching {
        val at = SettingsManager.get(LAST_LOCATION_AT_KEY, 0L)
        if (at <= 0L) return@runCatching null
        val age = currentTimeMillis() - at
        // A negative age, such as after the clock moves back, counts as stale.
        if (age < 0 || age > maxAgeMillis) return@runCatching null
        val parts = SettingsManager.get(LAST_LOCATION_KEY, "").split(',')
        if (parts.size != 3) return@runCatching null
        val lat = parts[0].toDoubleOrNull() ?: return@runCatching null
        val lon = parts[1].toDoubleOrNull() ?: return@runCatching null
        if (!isValidLatLng(lat, lon)) return@runCatching null
        // An unreadable accuracy becomes 0 rather than rejecting the sample.
        DeviceLocation(lat, lon, parts[2].toFloatOrNull() ?: 0f)
    }.getOrNull()
}

/** 两个样本的球面大圆距离（米）。 */
fun deviceLocationDistanceMeters(a: DeviceLocation, b: DeviceLocation): Double {
    val r = 6_371_000.0 // 地球半径（米）
    val dLat = (b.latitude - a.latitude) * (PI / 180)
    val dLon = (b.longitude - a.longitude) * (PI / 180)
    val lat1 = a.latitude * (PI / 180)
    val lat2 = b.latitude * (PI / 180)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
    // Clamping keeps rounding from pushing asin past 1; points one degree of latitude apart give
    // about 111,195 m.
    return 2 * r * asin(min(1.0, sqrt(h)))
}

private fun isValidLatLng(lat: Double, lon: Double): Boolean =
    lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
