/*
 * Fetches one fresh device location on Android and returns null rather than any cached fix.
 * getFreshDeviceLocation runs a chain of guards (activity, permissions, LocationManager, system
 * location switch, usable providers); each failing guard logs in debug mode and returns null. It
 * then wraps awaitFirstFreshFix in withTimeoutOrNull. awaitFirstFreshFix registers one listener on
 * every chosen provider and resumes with the first fix that is recent enough and not (0,0). Its
 * finish path and its cancellation handler share an AtomicBoolean, so the listener is removed and
 * the continuation resumed at most once.
 */
package com.telravo.app.features.chat.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android 端单次拉取设备 GPS / 网络定位。
 *
 * 说明：
 *  - 用 [LocationManager] 直接读取 GPS / 网络定位。
 *  - 返回 null 的场景：
 *    · 没有 Activity 上下文
 *    · ACCESS_FINE_LOCATION / ACCESS_COARSE_LOCATION 都未授予
 *    · LocationManager 不可用或系统定位服务已关闭
 *    · GPS + Network provider 都不可用
 *    · 超时内没有拿到有效定位
 *
 * 实现要点：
 *  - 不直接读 [LocationManager.getLastKnownLocation]，避免拿到陈旧/为 null 的坐标。
 *  - 用 request 订阅 GPS + Network provider，等到第一条"新鲜"定位才 resume；超时或
 *    返回 null，不回退到任何 stored 值。
 */
@SuppressLint("MissingPermission")
suspend fun getFreshDeviceLocation(timeoutMillis: Long): DeviceLocation? {
    val activity = PermissionManager.currentActivity() ?: run {
        if (AppConfig.App.debug) println("🟡 [DeviceLocation] 当前没有 Activity 上下文，放弃单次定位")
        return null
    }

    // Either permission is enough to continue, but with coarse only, the GPS provider is left out
    // when the list is built below.
    val hasFine = activity.granted(Manifest.permission.ACCESS_FINE_LOCATION)
    val hasCoarse = activity.granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    if (!hasFine && !hasCoarse) {
        if (AppConfig.App.debug) println("🟡 [DeviceLocation] 位置权限未授予（fine=$hasFine, coarse=$hasCoarse），放弃定位")
        return null
    }

    val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: run {
        if (AppConfig.App.debug) println("🟡 [DeviceLocation] LocationManager 不可用")
        return null
    }

    // LocationManager.isLocationEnabled exists only from API 28, so older versions treat location
    // as on when GPS or network is enabled.
    val systemLocationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        lm.isLocationEnabled
    } else {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    if (!systemLocationEnabled) {
        if (AppConfig.App.debug) println("🟡 [DeviceLocation] 系统定位服务已关闭，放弃定位")
        return null
    }

    // GPS is added first and only with fine permission; network is added under either permission,
    // so a coarse-only grant yields at most the network provider.
    val providers = buildList {
        if (hasFine && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
    }
    if (providers.isEmpty()) {
        if (AppConfig.App.debug) println("🟡 [DeviceLocation] GPS / NETWORK provider 都不可用，放弃定位")
        return null
    }

    if (AppConfig.App.debug) {
        println("🟢 [DeviceLocation] 开始单次定位 providers=$providers timeout=${timeoutMillis}ms fine=$hasFine")
    }

    // On timeout, withTimeoutOrNull cancels the suspended call, which fires the
    // invokeOnCancellation handler to remove updates, and the result is null; a null from
    // awaitFirstFreshFix itself (no provider registered) also ends here as null.
    val location = withTimeoutOrNull(timeoutMillis) {
        awaitFirstFreshFix(lm, providers)
    }

    if (AppConfig.App.debug) {
        if (location == null) {
            println("🟡 [DeviceLocation] 单次定位失败或超时（${timeoutMillis}ms），不回退旧缓存")
        } else {
            println("🟢 [DeviceLocation] 单次定位成功 lat=${location.latitude}, lng=${location.longitude}, accuracy=${location.accuracyMeters}m")
        }
    }
    return location
}

private fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * 订阅传入的多个 provider，第一条有效定位回调就 resume；
 * 协程取消时自动 removeUpdates，避免内存泄漏。
 */
@SuppressLint("MissingPermission")
private suspend fun awaitFirstFreshFix(
    lm: LocationManager,
    providers: List<String>
): DeviceLocation? = suspendCancellableCoroutine { cont ->
    val finished = AtomicBoolean(false)

    // 提前声明 listener 引用，方便 finish / cleanup 共用同一个引用。
    var listenerRef: LocationListener? = null

    // removeUpdates(listener) drops the listener from every provider it was registered on;
    // clearing the reference makes later calls do nothing.
    fun cleanup(lm: LocationManager) {
        listenerRef?.let { runCatching { lm.removeUpdates(it) } }
        listenerRef = null
    }
    // Both providers can report at nearly the same moment, so compareAndSet lets only the first
    // caller clean up and resume; isActive stops a resume after cancellation.
    fun finish(loc: Location?) {
        if (finished.compareAndSet(false, true)) {
            cleanup(lm)
            if (cont.isActive) {
                // A fix without accuracy is reported with accuracy 0f.
                cont.resume(loc?.let { DeviceLocation(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else 0f) })
            }
        }
    }
    listenerRef = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // The monotonic elapsed-realtime stamp is preferred when set; otherwise wall-clock
            // time is used. Example: a fix stamped 400 s ago gives ageMs 400000, above the 300000
            // limit, so it is ignored and the listener keeps waiting.
            val ageMs = if (loc.elapsedRealtimeNanos > 0L) {
                ((SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000L).coerceAtLeast(0L)
            } else {
                (System.currentTimeMillis() - loc.time).coerceAtLeast(0L)
            }
            // LocationProvider 偶尔立即回调一条已知定位；这里仍然只接受足够新的定位，
            // 否则继续等待下一次新鲜定位。
            if (ageMs > MAX_ACCEPTABLE_AGE_MS) {
                if (AppConfig.App.debug) println("🟡 [DeviceLocation] 忽略过期定位（age=${ageMs}ms > ${MAX_ACCEPTABLE_AGE_MS}ms），继续等待新定位")
                return
            }
            // A fix at exactly latitude 0 and longitude 0 is rejected and waiting continues.
            if (loc.latitude == 0.0 && loc.longitude == 0.0) {
                if (AppConfig.App.debug) println("🟡 [DeviceLocation] 忽略非法坐标 (0,0)")
                return
            }
            finish(loc)
        }
        override fun onProviderEnabled(provider: String) {
            if (AppConfig.App.debug) println("🟢 [DeviceLocation] provider 被开启: $provider")
        }
        override fun onProviderDisabled(provider: String) {
            if (AppConfig.App.debug) println("🟡 [DeviceLocation] provider 被关闭: $provider")
        }
        // 已废弃的回调，空实现。
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Setting finished first means a callback arriving after cancellation cannot resume; cleanup
    // also clears listenerRef, which the registration check below reads.
    cont.invokeOnCancellation {
        finished.set(true)
        cleanup(lm)
    }

    // 取消回调可能已经清空了 listener，此时不再注册。
    val listener = listenerRef
    if (listener != null) {
        var registered = 0
        for (p in providers) {
            try {
                // Zero interval and zero distance ask for updates as soon as possible; callbacks
                // run on the main looper.
                lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper())
                registered++
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [DeviceLocation] 注册 $p 定位失败: ${e.message}")
            }
        }
        // If no provider accepted the listener, resume with null right away instead of waiting for
        // the timeout.
        if (registered == 0) {
            if (AppConfig.App.debug) println("🟡 [DeviceLocation] 所有 provider 注册失败，放弃定位")
            finish(null)
        }
    }
}

/** 单次定位时只接受 5 分钟内的数据；等待时长由 [getFreshDeviceLocation] 的超时控制。 */
private const val MAX_ACCEPTABLE_AGE_MS: Long = 300_000L

private const val TAG: String = "DeviceLocation"
