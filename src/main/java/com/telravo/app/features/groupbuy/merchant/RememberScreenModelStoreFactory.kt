/*
 * Supplies the shared ScreenModelStore object for every key, ignoring the key value it is given.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

/** rememberScreenModel 所用的 ScreenModelStore 提供者。 */
internal object RememberScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
