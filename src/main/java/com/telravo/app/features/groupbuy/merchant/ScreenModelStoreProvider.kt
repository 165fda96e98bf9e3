package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * 不论传入的 key 为何，都返回全局的 [ScreenModelStore]。
 * Ignores the key, so every key resolves to the same ScreenModelStore.
 */
object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
