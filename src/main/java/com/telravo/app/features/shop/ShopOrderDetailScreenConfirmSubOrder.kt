/*
 * Confirms a sub-order by id via the model and toasts only when it reports success.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.core.ui.AppToast

internal suspend fun ShopOrderDetailScreen.confirmSubOrderAndNotify(
    model: ShopOrderDetailScreenModel,
    sub: ShopSubOrder,
) {
    val ok = model.confirmSubOrder(sub.id)
    if (ok) AppToast.show("已确认收货")
}
