/*
 * Cancels an overdue sub-order via the model, and a null result means no toast.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.core.ui.AppToast

internal suspend fun ShopOrderDetailScreen.cancelOverdueAndNotify(
    model: ShopOrderDetailScreenModel,
    sub: ShopSubOrder,
) {
    val result = model.cancelOverdue(sub.id)
    if (result != null) {
        // A zero or negative refund leaves the toast without an amount.
        val tail = if (result.refundAmountCents > 0) {
            "，¥${shopYuan(result.refundAmountCents)} 将原路退回"
        } else ""
        AppToast.show("退款已发起$tail")
    }
}
