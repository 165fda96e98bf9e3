/*
 * Returns the one global ScreenModelStore object for every key, ignoring the key itself.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModelStore

/** ScreenModelStore 工厂：任意 key 均返回全局 ScreenModelStore */
internal object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
