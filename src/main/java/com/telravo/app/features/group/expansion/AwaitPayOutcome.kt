package com.telravo.app.features.group.expansion

import com.telravo.app.api.model.GroupExpansionOrderResp
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel

/**
 * 按所选支付方式用订单的支付载荷发起支付，并返回支付结果。
 */
internal suspend fun awaitPayOutcome(
    payMethod: String,
    order: GroupExpansionOrderResp,
): PayOutcome = payWithChannel(payMethod, order.payPayload)
