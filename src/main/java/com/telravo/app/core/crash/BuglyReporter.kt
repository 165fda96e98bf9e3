package com.telravo.app.core.crash

import android.content.Context
import android.util.Log
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.DeviceInfo
import com.tencent.bugly.crashreport.CrashReport

/**
 * Reports caught exceptions to Bugly via
 * [CrashReport.postCatchedException].
 *
 * ## Initialization order
 * 1. [injectContext] stores the application [Context].
 * 2. [init] performs the actual Bugly SDK init.
 */
object BuglyReporter {

    private const val TAG = "BuglyReporter"

    @Volatile private var initialized = false
    @Volatile private var appContext: Context? = null

    /** Stores the application context for later Bugly init. */
    fun injectContext(context: Context) {
        // Keeps only the application context, so an Activity passed here is not held by this
        // singleton.
        appContext = context.applicationContext
    }

    /**
     * Initializes the Bugly crash-reporting SDK. Must be called after
     * [injectContext]. Safe to call multiple times — subsequent calls are no-ops.
     */
    fun init() {
        if (initialized) return
        // Without a context, init returns with initialized still false, so a later call after
        // injectContext can still run the setup.
        val ctx = appContext ?: return
        // Set before the SDK calls, so later calls return early even if one of those calls throws.
        initialized = true

        val isDebug = AppConfig.App.debug
        // Use a stable device identifier so Bugly groups repeated crashes correctly.
        val deviceId = DeviceInfo.deviceId
        if (deviceId.isNotEmpty()) {
            CrashReport.setDeviceId(ctx, deviceId)
        }
        CrashReport.initCrashReport(ctx, "YOUR_BUGLY_APP_ID", isDebug)
        CrashReport.setAppVersion(ctx, "4.0.0")
        if (isDebug) {
            CrashReport.setIsDevelopmentDevice(ctx, true)
        }
    }

    /**
     * Reports a caught exception to Bugly.
     *
     * Safe to call from any thread. Only logs to logcat if [init] has not been called.
     */
    fun reportCaughtException(throwable: Throwable) {
        // Before init the exception only goes to logcat; it is not queued for later delivery.
        if (!initialized) {
            Log.e(TAG, "Bugly not initialized, cannot report", throwable)
            return
        }
        try {
            CrashReport.postCatchedException(throwable)
        } catch (e: Exception) {
            // Never crash inside the crash reporter
            Log.e(TAG, "Failed to report to Bugly", e)
        }
    }

    /** Sets a user identifier; ignored before [init] or when blank. */
    fun setUserId(userId: String) {
        if (!initialized || userId.isBlank()) return
        try {
            // appContext is non-null here: initialized only becomes true after it was read, and
            // injectContext never stores null.
            CrashReport.setUserId(appContext, userId)
        } catch (_: Exception) {}
    }
}
