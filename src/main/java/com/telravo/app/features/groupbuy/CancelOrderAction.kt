/*
 * Suspending block that cancels the order and shows a toast only if cancel() returns true.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.CoroutineScope

private fun cancelOrderAction(model: GroupBuyOrderDetailScreenModel): suspend (CoroutineScope) -> Unit = {
    if (model.cancel()) AppToast.show("订单已取消")
}
