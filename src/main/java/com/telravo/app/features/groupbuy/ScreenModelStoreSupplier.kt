package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Returns the single ScreenModelStore object whatever key is passed, so the key is ignored.
 */
private object ScreenModelStoreSupplier : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
