/*
 * Calls the model's refresh only when isTop is true. False does nothing.
 */
package com.telravo.app.features.groupbuy.merchant

private suspend fun refreshIfTop(isTop: Boolean, model: GroupBuyMerchantDealsScreenModel) {
    if (isTop) model.refresh()
}
