/*
 * Starts deep-link handling only once the splash is gone: one immediate dispatch, then one
 * dispatch per non-null pending emission.
 */
package com.telravo.app

import androidx.compose.runtime.MutableState
import com.telravo.app.core.deeplink.DeepLinkManager

/**
 * Splash 显示期间不派发深链；之后先派发一次，再持续监听 pending。
 */
internal suspend fun collectPendingDeepLinks(showSplash: MutableState<Boolean>) {
    if (showSplash.value) return
    dispatchPendingGroupBuyDeepLink()
    DeepLinkManager.pending.collect(PendingDeepLinkCollector)
}
