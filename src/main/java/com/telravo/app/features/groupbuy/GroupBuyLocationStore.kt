/*
 * Gets the device location on demand and shares it through a StateFlow, asking for location
 * permission only when needed. ensureLoadedWithPermission checks the permission, asks for it at
 * most once per process unless force is set, then hands off to ensureLoaded. ensureLoaded reuses a
 * fix younger than CACHE_TTL_MS; otherwise it locates under the mutex, then stores the result in
 * memory and in settings. lastKnown reads only the saved settings and never locates.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.location.DeviceLocation
import com.telravo.app.features.chat.location.getFreshDeviceLocation

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 团购触发的一次性定位。
 *
 * 通过 [ensureLoadedWithPermission] 申请权限并拿到一次位置，权限缺失/拒绝时返回 null。
 * 位置在内存中缓存 5 分钟，并持久化到本机设置。
 */
object GroupBuyLocationStore {

    /**
     * Makes concurrent ensureLoaded calls wait for each other, so only one of them locates while
     * the others reuse its result.
     */
    private val mutex = Mutex()
    /**
     * Time the in-memory fix was taken; it is 0 while nothing is cached and after invalidate.
     */
    private var fetchedAt: Long = 0L

    private val _location = MutableStateFlow<DeviceLocation?>(null)
    val location: StateFlow<DeviceLocation?> = _location.asStateFlow()

    /** 本进程内是否已主动申请过一次位置权限 */
    private var permissionAsked: Boolean = false

    /**
     * 触发权限申请并定位一次。
     * 已授予 → 直接 ensureLoaded；未授予 → 申请一次权限，授予则定位，拒绝则返回 null 并由调用方降级。
     */
    suspend fun ensureLoadedWithPermission(
        rationale: String = "开启定位后，团购会自动为你切换到最近的开通城市，并按距离推荐附近的店",
        timeoutMillis: Long = 2500L,
        force: Boolean = false,
    ): DeviceLocation? {
        // If permission is already granted, no prompt is shown and the permissionAsked flag stays
        // unchanged.
        val hasPerm = PermissionManager.isGranted(PermissionType.LOCATION)
        if (hasPerm) return ensureLoaded(timeoutMillis)

        // force=true 时每次都重新申请；否则本进程内只申请一次。
        if (permissionAsked && !force) return null
        // Set before the request, so a request that fails or is rejected also uses up the single
        // ask.
        permissionAsked = true
        val granted = try {
            PermissionManager.request(PermissionType.LOCATION, rationale)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupBuyLocation] 申请定位权限失败: ${e.message}")
            false
        }
        if (!granted) return null
        return ensureLoaded(timeoutMillis)
    }

    /**
     * 拿一次位置。已有 5 分钟内缓存则直接返回，避免重复定位。
     * 未授权或异常时返回 null（静默降级）。
     */
    suspend fun ensureLoaded(timeoutMillis: Long = 1500L): DeviceLocation? {
        val cached = _location.value
        // Example: fetched at 1,000,000 and now 1,200,000 gives an age of 200,000, under 300,000,
        // so the cache is returned. At 1,400,000 the age is 400,000 and a new fix is taken.
        if (cached != null && currentTimeMillis() - fetchedAt < CACHE_TTL_MS) return cached

        return mutex.withLock {
            // 双检：等锁期间可能已被并发定位填充
            val cached2 = _location.value
            // This return leaves ensureLoaded itself, and withLock still releases the mutex.
            if (cached2 != null && currentTimeMillis() - fetchedAt < CACHE_TTL_MS) return cached2

            // Callers such as requireForDistance reach here without a prompt, so with no
            // permission they get null.
            if (!PermissionManager.isGranted(PermissionType.LOCATION)) return null
            val loc = try {
                getFreshDeviceLocation(timeoutMillis)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyLocation] 定位失败（静默降级）: ${e.message}")
                null
            }
            // If the fix is null, an expired earlier value stays in _location, so current() can
            // still return it.
            if (loc != null) {
                _location.value = loc
                fetchedAt = currentTimeMillis()
                persist(loc)
            }
            loc
        }
    }

    /**
     * 从 SettingsManager 读取持久化的上次定位，不触发定位或权限申请。
     *
     * 仅最近 7 天内有效。
     */
    fun lastKnown(): DeviceLocation? {
        if (!PermissionManager.isGranted(PermissionType.LOCATION)) return null
        return try {
            val ts = com.telravo.app.core.storage.SettingsManager.get(PREF_AT, 0L)
            // A value of 0 is the read default and means nothing was ever saved.
            if (ts <= 0L) return null
            val age = currentTimeMillis() - ts
            // A negative age means the saved time is ahead of the clock. An age over
            // PERSIST_MAX_AGE_MS, for example 8 days, is also rejected.
            if (age < 0 || age > PERSIST_MAX_AGE_MS) return null
            val lat = com.telravo.app.core.storage.SettingsManager.get(PREF_LAT, "").toDoubleOrNull() ?: return null
            val lng = com.telravo.app.core.storage.SettingsManager.get(PREF_LNG, "").toDoubleOrNull() ?: return null
            // The point (0, 0) is treated as no real fix.
            if (lat == 0.0 && lng == 0.0) return null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            DeviceLocation(
                latitude = lat,
                longitude = lng,
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupBuyLocation] 读取上次定位失败: ${e.message}")
            null
        }
    }

    private fun persist(loc: DeviceLocation) {
        try {
            com.telravo.app.core.storage.SettingsManager.put(PREF_LAT, loc.latitude.toString())
            com.telravo.app.core.storage.SettingsManager.put(PREF_LNG, loc.longitude.toString())
            // This timestamp records when the fix was saved, and lastKnown measures the 7-day age
            // from it.
            com.telravo.app.core.storage.SettingsManager.put(PREF_AT, currentTimeMillis())
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupBuyLocation] 保存定位失败: ${e.message}")
        }
    }

    /**
     * 需要位置时调用：若无则尝试拿一次，仍无则返回 null。
     */
    suspend fun requireForDistance(timeoutMillis: Long = 2500L): DeviceLocation? = ensureLoaded(timeoutMillis)

    /** 当前缓存的位置（不触发定位） */
    fun current(): DeviceLocation? = _location.value

    /** 权限是否已授予 */
    fun hasPermission(): Boolean = PermissionManager.isGranted(PermissionType.LOCATION)

    /** 主动清空内存缓存 */
    fun invalidate() {
        // Saved settings are kept, so lastKnown can still return the old fix.
        _location.value = null
        fetchedAt = 0L
    }
}

/** 内存中一次定位的有效期：5 分钟 */
private const val CACHE_TTL_MS: Long = 5L * 60 * 1000

/** 持久化定位的最长有效期：7 天 */
private const val PERSIST_MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000

/**
 * These keys are shared by persist and lastKnown. Renaming them makes lastKnown ignore fixes saved
 * earlier.
 */
private const val PREF_LAT = "groupbuy_last_lat"

private const val PREF_LNG = "groupbuy_last_lng"

private const val PREF_AT = "groupbuy_last_at"
