/*
 * Supplies Voyager's single ScreenModelStore object for every key; the key is never read.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object GroupBuyHomeScreenStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
