/*
 * Suspending wrapper, so callers need a coroutine; loading is delegated to GroupBuyConfigStore.
 */
package com.telravo.app.features.home

import com.telravo.app.features.groupbuy.GroupBuyConfigStore

// 确保群购配置已加载。
private suspend fun loadGroupBuyConfig() {
    GroupBuyConfigStore.ensureLoaded()
}
