/*
 * Takes the stored push tap, if there is one, and routes it through handlePushTap.
 */
package com.telravo.app

import com.telravo.app.core.notification.PendingPushTap

/**
 * 取出 [PendingPushTap] 中暂存的推送点击并派发。
 */
internal fun handlePendingPushTap() {
    PendingPushTap.consume()?.let { msg ->
        handlePushTap(msg)
    }
}
