package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    /**
     * Every key gets the same ScreenModelStore object, because the argument is ignored.
     */
    override fun invoke(p1: String) = ScreenModelStore
}
