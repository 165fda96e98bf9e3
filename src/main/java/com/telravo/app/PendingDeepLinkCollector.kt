/*
 * Collector that triggers a pending deep-link dispatch for each non-null value and ignores nulls.
 */
package com.telravo.app

import kotlinx.coroutines.flow.FlowCollector

/** 收到待处理深链时派发 */
internal object PendingDeepLinkCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            dispatchPendingGroupBuyDeepLink()
        }
    }
}
