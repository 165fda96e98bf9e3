package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

/** 不论传入的 key 为何，都返回全局的 [ScreenModelStore]。 */
object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    /**
     * The key is ignored, so every caller shares one global store.
     */
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
