/*
 * Returns the shared ScreenModelStore object for every key and ignores the key string.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(at: String): ScreenModelStore = ScreenModelStore
}
