/*
 * Returns the single ScreenModelStore object for any key, ignoring the key argument.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object GroupBuyMerchantWithdrawalsScreenModelStoreFactory :
    (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
