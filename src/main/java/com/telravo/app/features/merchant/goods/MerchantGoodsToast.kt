package com.telravo.app.features.merchant.goods

import androidx.compose.runtime.State

import com.telravo.app.core.ui.AppToast

internal fun showMerchantGoodsToast(model: MerchantGoodsEditScreenModel, toast: State<String>) {
    if (toast.value.isBlank()) return
    AppToast.show(toast.value)
    // The model is told only after the toast is shown; blank values are skipped.
    model.consumeToast()
}
