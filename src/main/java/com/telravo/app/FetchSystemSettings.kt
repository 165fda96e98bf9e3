/*
 * Fetches system settings; any Exception from the call is swallowed instead of propagated.
 */
package com.telravo.app

import com.telravo.app.api.AppConfigApi

suspend fun fetchSystemSettings() {
    try {
        AppConfigApi.fetchSystemSettings()
    } catch (_: Exception) {
        // 静默失败
    }
}
