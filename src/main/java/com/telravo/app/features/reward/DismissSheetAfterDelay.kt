/*
 * Suspends for a fixed 280 ms, then invokes the close callback once.
 */
package com.telravo.app.features.reward

import kotlinx.coroutines.delay

/**
 * 延迟后关闭Sheet
 * 
 * 等待280毫秒（退出动画）后调用关闭回调
 * 
 * @param onDismiss 关闭回调
 */
internal suspend fun dismissSheetAfterDelay(onDismiss: () -> Unit) {
    // If the coroutine is cancelled during this wait, delay throws and onDismiss never runs.
    delay(280L)
    onDismiss()
}
