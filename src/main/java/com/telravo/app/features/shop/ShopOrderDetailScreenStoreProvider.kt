package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Hands out the shared [ScreenModelStore] for every key.
 */
private object ShopOrderDetailScreenStoreProvider : (String) -> ScreenModelStore {
    /**
     * The key is ignored; every caller gets the same shared ScreenModelStore.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") key: String): ScreenModelStore =
        ScreenModelStore
}
