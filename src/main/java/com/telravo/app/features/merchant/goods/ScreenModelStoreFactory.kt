/*
 * Maps any key string to the ScreenModelStore object, ignoring the key, so every key gets the same
 * store.
 */
package com.telravo.app.features.merchant.goods

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore =
        ScreenModelStore
}
