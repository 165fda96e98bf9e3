/*
 * A function object that ignores the screen key and always returns the global ScreenModelStore.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

private object GroupBuyDealDetailScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(screenKey: String): ScreenModelStore = ScreenModelStore
}
