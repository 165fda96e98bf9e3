package com.telravo.app.core.service

import kotlinx.coroutines.delay

/**
 * 每 100ms 轮询一次，等待 SDK loginStatus 变为 -1 或 1；读取失败按 -1 处理。
 */
internal suspend fun logoutAwaitOk(): Boolean {
    // Has no timeout. It only ever returns true, once the status is -1 or 1.
    while (true) {
        val s = try { OpenIMService.loginStatus() } catch (_: Throwable) { -1 }
        if (s == -1 || s == 1) return true
        delay(100)
    }
}
