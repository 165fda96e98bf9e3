/*
 * Maps every string key to the single ScreenModelStore object and ignores the key.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(it: String): ScreenModelStore {
        return ScreenModelStore
    }
}
