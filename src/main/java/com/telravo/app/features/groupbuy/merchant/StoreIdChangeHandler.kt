/*
 * Wraps the orders screen model so a text field's change callback forwards each store ID without
 * trimming or checks.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将门店 ID 输入转发给 [GroupBuyMerchantOrdersScreenModel.onStoreIdChange]。 */
internal class StoreIdChangeHandler(private val model: GroupBuyMerchantOrdersScreenModel) : (String) -> Unit {
    override fun invoke(storeId: String) {
        model.onStoreIdChange(storeId)
    }
}
