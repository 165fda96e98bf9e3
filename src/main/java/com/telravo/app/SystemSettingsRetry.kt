/*
 * Fetches system settings in up to maxAttempts tries and reports success through the shared
 * BooleanRef instead of a return value.
 */
package com.telravo.app

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * 启动拉取 system-settings，失败（返回空或抛异常）时间隔 0.8s 重试，最多 [maxAttempts] 次。
 */
internal suspend fun fetchSystemSettingsWithRetry(maxAttempts: Int, fetchSucceeded: Ref.BooleanRef) {
    // A maxAttempts of zero or less runs no attempt and leaves fetchSucceeded untouched.
    for (attempt in 1..maxAttempts) {
        // An exception counts the same as a null response.
        val resp = try {
            AppConfigApi.fetchSystemSettings()
        } catch (e: Exception) {
            null
        }
        if (resp != null) {
            fetchSucceeded.element = true
            AppLogger.d("App", "系统配置拉取成功 (attempt=$attempt)")
            break
        }
        // There is no warning or wait after the last attempt; for example, maxAttempts 3 gives at
        // most two 800 ms pauses.
        if (attempt < maxAttempts) {
            AppLogger.w("App", "系统配置拉取失败，0.8s 后重试 ($attempt/$maxAttempts)")
        }
        if (attempt < maxAttempts) delay(800)
    }
}
