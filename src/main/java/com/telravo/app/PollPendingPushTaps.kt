/*
 * Polls PushManager without end for stored push taps and forwards each one to handlePushTap.
 */
package com.telravo.app

import com.telravo.app.core.push.PushManager
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay

/**
 * 补发接收器推送点击：等待 800ms 后，每 250ms 取一次 [PushManager] 暂存的点击消息并派发。
 */
internal suspend fun pollPendingPushTaps() {
    delay(800)
    // Runs until the coroutine is cancelled, with delay as a cancellation point; the first check
    // comes at 800 ms, then one every 250 ms.
    while (true) {
        val msg = PushManager.takePendingClickMessage()
        if (msg != null) {
            AppLogger.d("App", "补发接收器推送点击 target=${msg.target}（直投 handlePushTap）")
            handlePushTap(msg)
        }
        delay(250)
    }
}
