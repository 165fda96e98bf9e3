package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * 团购评价发布页 rememberScreenModel 所用的 ScreenModelStore 工厂：任何 key 都返回全局 ScreenModelStore。
 */
private object GroupBuyReviewScreenModelStoreFactory : (String) -> ScreenModelStore {
    /**
     * Ignores cacheKey, so every key shares the one global store.
     */
    override fun invoke(cacheKey: String): ScreenModelStore = ScreenModelStore
}
