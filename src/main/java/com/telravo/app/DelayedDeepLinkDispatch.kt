/*
 * Retries the pending group-buy deep-link dispatch once, 600 ms after being called.
 */
package com.telravo.app

import kotlinx.coroutines.delay

/** 延迟 600ms 后再尝试派发一次待处理深链 */
internal suspend fun delayedDeepLinkDispatch() {
    delay(600)
    dispatchPendingGroupBuyDeepLink()
}
