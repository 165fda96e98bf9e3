package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Ignores the key, so every key resolves to the same ScreenModelStore.
 */
object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
