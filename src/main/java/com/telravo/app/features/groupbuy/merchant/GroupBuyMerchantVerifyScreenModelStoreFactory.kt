/*
 * Returns the single ScreenModelStore object for every key, ignoring the key argument.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object GroupBuyMerchantVerifyScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
