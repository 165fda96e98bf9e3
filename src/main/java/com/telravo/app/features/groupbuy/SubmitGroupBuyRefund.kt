/*
 * Submits the refund through the model, then confirms with a toast and leaves the screen only when
 * submission succeeds.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.ui.AppToast

internal suspend fun submitGroupBuyRefund(
    model: GroupBuyRefundApplyScreenModel,
    navigator: Navigator
) {
    val created = model.submit()
    // A null result from submit keeps the user on this screen, with no toast.
    if (created != null) {
        AppToast.show("退款申请已提交，可在退款记录中查看")
        navigator.pop()
    }
}
