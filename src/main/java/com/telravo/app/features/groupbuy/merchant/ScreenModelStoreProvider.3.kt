package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Lightweight screen model store provider that returns the single global store for every key.
 */
object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    /**
     * The key is ignored; every key gets the same global store.
     */
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
