/*
 * Sends a heartbeat, dropping any Exception so a failed beat stays silent.
 */
package com.telravo.app

import com.telravo.app.api.MineApi

suspend fun sendHeartbeat() {
    try {
        MineApi.heartbeat()
    } catch (_: Exception) {
        // 静默失败
    }
}
