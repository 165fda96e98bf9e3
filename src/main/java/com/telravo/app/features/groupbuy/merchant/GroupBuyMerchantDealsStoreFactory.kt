/*
 * Ignores the key string and always returns the ScreenModelStore object.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object GroupBuyMerchantDealsStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
