/*
 * Calls MineApi.getInfo and discards its result. runCatching swallows any failure and logs it only
 * in debug mode, so callers get no error.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig

// ================================================================
// 进入会话时刷新一次个人信息接口
// ================================================================
internal suspend fun refreshPersonalInfo() {
    runCatching { MineApi.getInfo() }
        .onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [ChatSM] 进入会话刷新个人信息失败: ${e.message}")
        }
}
