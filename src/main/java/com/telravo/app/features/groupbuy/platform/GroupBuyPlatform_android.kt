/*
 * Applies window and intent changes for group-buy pages through
 * PermissionManager.currentActivity(), returning early when no activity is available. Maximize and
 * restore brightness share one saved value and must be paired: the first maximize records the
 * original level, and restore clears it. Secure mode toggles FLAG_SECURE. Map opening tries
 * installed map apps in order, then a geo: intent, and reports whether any of them started.
 */
package com.telravo.app.features.groupbuy.platform

import android.content.Intent
import android.net.Uri
import android.view.WindowManager

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager

/**
 * Null means nothing is saved; this holds the pre-maximize brightness across calls, so repeated
 * maximize calls keep the first original value.
 */
private var groupBuyOriginalBrightness: Float? = null

/** 最大化屏幕亮度（离开页面需 [GroupBuyRestoreBrightness] 恢复）。 */
fun GroupBuyMaxBrightness() {
    val window = PermissionManager.currentActivity()?.window ?: return
    val params = window.attributes
    if (groupBuyOriginalBrightness == null) {
        groupBuyOriginalBrightness = params.screenBrightness
    }
    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
    window.attributes = params
}

/** 恢复到最大化前的屏幕亮度。 */
fun GroupBuyRestoreBrightness() {
    val original = groupBuyOriginalBrightness ?: return
    // Cleared before the window lookup, so if no activity exists the saved value is dropped rather
    // than restored later.
    groupBuyOriginalBrightness = null
    val window = PermissionManager.currentActivity()?.window ?: return
    val params = window.attributes
    params.screenBrightness = original
    window.attributes = params
}

/** 防录屏/截屏：敏感页置位 FLAG_SECURE，离开时复位。 */
fun GroupBuySetSecureScreen(enabled: Boolean) {
    val window = PermissionManager.currentActivity()?.window ?: return
    if (enabled) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

private data class GroupBuyMapApp(
    val packageName: String,
    val uri: String,
)

/** 依次尝试用高德/百度/腾讯地图打开驾车路线，均不可用时退回系统 geo:，成功打开返回 true。 */
internal fun GroupBuyOpenInMapApp(
    latitude: Double,
    longitude: Double,
    name: String,
    address: String,
): Boolean {
    val activity = PermissionManager.currentActivity() ?: return false
    val packageManager = activity.packageManager
    /**
     * Falls back from name to address to a fixed label; for example, a blank name with address "X
     * Rd" gives "X Rd".
     */
    val label = name.trim().ifBlank { address.trim() }.ifBlank { "目的地" }
    val encodedName = Uri.encode(label)
    val apps = listOf(
        GroupBuyMapApp(
            "com.autonavi.minimap",
            "amapuri://route/plan/?dlat=$latitude&dlon=$longitude&dname=$encodedName&daddr=${Uri.encode(address)}&dev=0&t=0",
        ),
        GroupBuyMapApp(
            "com.baidu.BaiduMap",
            "baidumap://map/direction?destination=$latitude,$longitude&coord_type=gcj02&mode=driving&src=com.telravo.app",
        ),
        GroupBuyMapApp(
            "com.tencent.map",
            "qqmap://map/routeplan?type=drive&to=$encodedName&tocoord=$latitude,$longitude&coord_type=1&referer=com.telravo.app",
        ),
    )
    for (app in apps) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.uri)).apply {
            // Pinning the package targets that specific app; if it is not installed,
            // resolveActivity returns null and the next app is tried.
            `package` = app.packageName
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(packageManager) == null) continue
        // A start failure is only logged in debug builds, and the loop then moves on to the next
        // app.
        try {
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupBuyPlatform] 拉起地图 App 失败: ${app.packageName}, ${e.message}")
            }
        }
    }
    /**
     * This generic fallback is reached only when none of the listed map apps started.
     */
    val geo = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($encodedName)"),
    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    if (geo.resolveActivity(packageManager) != null) {
        try {
            activity.startActivity(geo)
            return true
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupBuyPlatform] 打开系统地图失败: ${e.message}")
            }
        }
    }
    if (AppConfig.App.debug) {
        println("🟡 [GroupBuyPlatform] 设备上没有可用的地图 App")
    }
    return false
}
