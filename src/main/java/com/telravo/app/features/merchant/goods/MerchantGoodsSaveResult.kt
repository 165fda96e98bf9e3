/*
 * Shows the outcome of saving a goods item as toasts, then pops the current screen.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.api.model.MerchantGoodsSaved
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast

internal fun showMerchantGoodsSaveResult(saved: MerchantGoodsSaved?) {
    // A null result returns here, so no toast is shown and nothing is popped.
    val value = saved ?: return
    val message = value.message
    AppToast.show(message.ifBlank { "保存成功" })
    // Status 0 adds a second toast, shown before the pop.
    if (value.status == 0) {
        AppToast.show("新商品为下架状态，请在「商品」列表里点「上架」")
    }
    AppNavigator.pop()
}
