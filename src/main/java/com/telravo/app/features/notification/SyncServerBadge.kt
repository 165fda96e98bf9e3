/*
 * Sends the caller's badge count to the server's badge refresh endpoint and ignores any failure.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest

/**
 * 同步服务端权威角标（调用 /push/badge/refresh），失败时仅在调试模式下打印日志。
 */
internal suspend fun syncServerBadge(authoritativeCount: Int) {
    // runCatching stops request errors from reaching the caller, so a failed sync never interrupts
    // it.
    runCatching {
        ToolsRequest.post(
            "/push/badge/refresh",
            mapOf("badge" to authoritativeCount),
            false
        )
    }.onFailure { e ->
        if (AppConfig.App.debug) println("🟡 [BadgeReconcile] 服务端角标同步失败: ${e.message}")
    }
}
