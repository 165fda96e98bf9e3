/*
 * Shows a non-blank toast, then calls consumeToast on the model; blank text skips both.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.core.ui.AppToast

internal fun showMerchantGoodsToast(model: MerchantGoodsEditScreenModel, toast: String) {
    if (toast.isBlank()) return
    AppToast.show(toast)
    model.consumeToast()
}
