/*
 * Cancels the refund through the screen model, toasting only on success.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.ui.AppToast

internal suspend fun groupBuyRefundDetailCancelAction(screenModel: GroupBuyRefundDetailScreenModel) {
    if (screenModel.cancel()) AppToast.show("退款申请已取消")
}
