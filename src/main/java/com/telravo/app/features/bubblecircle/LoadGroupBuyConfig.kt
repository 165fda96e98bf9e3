/*
 * Suspends while the shared group-buy config store ensures its config is loaded.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.features.groupbuy.GroupBuyConfigStore

/** 确保拼团配置已加载。 */
internal suspend fun loadGroupBuyConfig() {
    GroupBuyConfigStore.ensureLoaded()
}
