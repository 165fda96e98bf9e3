/*
 * Cancels the order via the model, and a toast appears only on success.
 */
package com.telravo.app.features.shop

import com.telravo.app.core.ui.AppToast

internal suspend fun ShopOrderDetailScreen.cancelOrderAndNotify(model: ShopOrderDetailScreenModel) {
    val ok = model.cancelOrder()
    if (ok) AppToast.show("订单已取消")
}
