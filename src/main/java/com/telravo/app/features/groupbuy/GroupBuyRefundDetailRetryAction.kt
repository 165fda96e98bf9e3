/*
 * Retries the refund through the screen model, toasting only when it succeeds.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.ui.AppToast

internal suspend fun groupBuyRefundDetailRetryAction(screenModel: GroupBuyRefundDetailScreenModel) {
    if (screenModel.retry()) AppToast.show("已重新发起退款")
}
