/*
 * Sets the launcher icon badge count using a vendor-specific mechanism chosen from Build.BRAND.
 * One brand gets a broadcast Intent and the others get content-provider calls. initAppBadgeContext
 * must run first, because applyAppIconBadge returns silently while no context is stored. Provider
 * calls run one at a time on a single daemon thread in submission order, while the broadcast is
 * sent on the caller's thread. Failures are logged and swallowed, never thrown.
 */
package com.telravo.app.core.notification

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Desktop app icon badge via vendor-specific launcher APIs
 * (vivo broadcast, Honor / HUAWEI / OPPO content provider calls).
 */
private const val TAG = "AppBadge"

/**
 * Application context stored by initAppBadgeContext; while null, every badge update is a no-op.
 */
private var appContext: Context? = null

/**
 * Set by the first positive count and never reset, so a non-authoritative zero cannot clear a
 * badge this code never set.
 */
private var everWroteNonZero = false

/**
 * A single worker runs provider calls in submission order; daemon so it does not keep the process
 * alive.
 */
private val badgeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "app-badge").apply { isDaemon = true }
}

private const val VIVO_BADGE_ACTION = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM"
private const val HONOR_METHOD_CHANGE_BADGE = "change_badge"
/**
 * Tried in this order by callChangeBadge; the second entry is reached only if the first call
 * throws.
 */
private val HONOR_BADGE_URIS = listOf(
    "content://com.hihonor.android.launcher.settings/badge/",
    "content://com.android.badge/badge",
)
private const val HUAWEI_BADGE_URI = "content://com.huawei.android.launcher.settings/badge/"
private const val OPPO_BADGE_URI = "content://com.android.badge/badge"
private const val OPPO_METHOD_SET_APP_BADGE_COUNT = "setAppBadgeCount"

private const val EXTRA_PACKAGE_NAME = "packageName"
private const val EXTRA_CLASS_NAME = "className"
private const val EXTRA_NOTIFICATION_NUM = "notificationNum"
private const val EXTRA_HONOR_PACKAGE = "package"
private const val EXTRA_HONOR_CLASS = "class"
private const val EXTRA_HONOR_BADGENUM = "badgenumber"
private const val EXTRA_OPPO_BADGE_PKG = "app_badge_packageName"
private const val EXTRA_OPPO_BADGE_COUNT = "app_badge_count"
private const val FLAG_RECEIVER_INCLUDE_BACKGROUND = 16777216
/**
 * Class name used when the package has no launch intent or the lookup throws.
 */
private const val FALLBACK_LAUNCHER = "com.telravo.app.PrivacyAgreeActivity"

fun initAppBadgeContext(context: Context) {
    appContext = context.applicationContext
}

/**
 * Negative counts are clamped to zero, so -3 becomes 0; authoritative forces a zero to be written
 * even before any positive count.
 */
fun applyAppIconBadge(count: Int, authoritative: Boolean) {
    val ctx = appContext ?: return
    val n = count.coerceAtLeast(0)
    // Example: a first call (0, false) returns here, but after (5, false) a later (0, false) is
    // written.
    if (n == 0 && !everWroteNonZero && !authoritative) {
        AppLogger.d(TAG, {" 角标: 尚未写过非 0，跳过本次 0，避免清掉厂商维护的角标" })
        return
    }
    if (n > 0) everWroteNonZero = true

    // Brands match case-insensitively; any unlisted brand falls through and no badge is written.
    when {
        Build.BRAND.equals("vivo", ignoreCase = true) -> applyVivoBadge(ctx, n)
        Build.BRAND.equals("honor", ignoreCase = true) -> applyHonorBadge(ctx, n)
        Build.BRAND.equals("huawei", ignoreCase = true) -> applyHuaweiBadge(ctx, n)
        Build.BRAND.equals("oppo", ignoreCase = true) ||
            Build.BRAND.equals("oneplus", ignoreCase = true) ||
            Build.BRAND.equals("realme", ignoreCase = true) -> applyOppoBadge(ctx, n)
        // 其他品牌：不写角标
    }
}

private fun applyVivoBadge(ctx: Context, num: Int) {
    try {
        val intent = Intent(VIVO_BADGE_ACTION).apply {
            putExtra(EXTRA_PACKAGE_NAME, ctx.packageName)
            putExtra(EXTRA_CLASS_NAME, launcherActivityName(ctx))
            putExtra(EXTRA_NOTIFICATION_NUM, num)
            // The background-receiver flag is only added on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND)
            }
        }
        ctx.sendBroadcast(intent)
        AppLogger.d(TAG, {" vivo 角标: count=$num" })
    } catch (e: Exception) {
        AppLogger.w(TAG, { " vivo 角标广播失败: ${e.message}" })
    }
}

private fun applyHonorBadge(ctx: Context, num: Int) {
    val args = Bundle().apply {
        putString(EXTRA_HONOR_PACKAGE, ctx.packageName)
        putString(EXTRA_HONOR_CLASS, launcherActivityName(ctx))
        putInt(EXTRA_HONOR_BADGENUM, num)
    }
    badgeExecutor.execute {
        callChangeBadge(ctx, HONOR_BADGE_URIS, args, num, "honor")
    }
}

private fun applyHuaweiBadge(ctx: Context, num: Int) {
    val args = Bundle().apply {
        putString(EXTRA_HONOR_PACKAGE, ctx.packageName)
        putString(EXTRA_HONOR_CLASS, launcherActivityName(ctx))
        putInt(EXTRA_HONOR_BADGENUM, num)
    }
    badgeExecutor.execute {
        callChangeBadge(ctx, listOf(HUAWEI_BADGE_URI), args, num, "huawei")
    }
}

// Tries each URI in order and stops at the first call that does not throw.
private fun callChangeBadge(
    ctx: Context,
    uris: List<String>,
    args: Bundle,
    num: Int,
    vendor: String,
) {
    for (uri in uris) {
        try {
            // Any exception moves on to the next URI; a normal return, even with a null result,
            // ends the loop.
            ctx.contentResolver.call(Uri.parse(uri), HONOR_METHOD_CHANGE_BADGE, null, args)
            AppLogger.d(TAG, {" $vendor 角标: count=$num uri=$uri" })
            return
        } catch (e: Exception) {
            AppLogger.w(TAG, {" $vendor 角标失败 uri=$uri: ${e.message}" })
        }
    }
}

private fun applyOppoBadge(ctx: Context, num: Int) {
    val args = Bundle().apply {
        putString(EXTRA_OPPO_BADGE_PKG, ctx.packageName)
        putInt(EXTRA_OPPO_BADGE_COUNT, num)
    }
    badgeExecutor.execute {
        callOppoSetAppBadgeCount(ctx, args, num)
    }
}

private fun callOppoSetAppBadgeCount(ctx: Context, args: Bundle, num: Int) {
    try {
        val result = ctx.contentResolver.call(
            Uri.parse(OPPO_BADGE_URI),
            OPPO_METHOD_SET_APP_BADGE_COUNT,
            null,
            args,
        )
        // A null Bundle is logged as not taking effect, with no retry.
        if (result == null)
            AppLogger.d(TAG, {" oppo 角标未生效(不在 launcher 包名白名单): count=$num" })
        else AppLogger.d(TAG, {" oppo 角标: count=$num" })
    } catch (e: Exception) {
        AppLogger.w(TAG, {" oppo 角标失败: ${e.message}" })
    }
}

/**
 * Uses the launch intent's component class, or FALLBACK_LAUNCHER when the intent or component is
 * null or the lookup throws.
 */
private fun launcherActivityName(context: Context): String =
    try {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.component?.className
    } catch (e: Exception) {
        null
    } ?: FALLBACK_LAUNCHER
