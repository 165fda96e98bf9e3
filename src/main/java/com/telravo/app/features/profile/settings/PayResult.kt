/*
 * Passes a recharge order's payPayload to payWithChannel for the chosen payMethod and returns its
 * PayOutcome as is.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.RechargeResponse
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel

/** 调起支付 */
internal suspend fun payResult(payMethod: String, order: RechargeResponse): PayOutcome {
    return payWithChannel(payMethod, order.payPayload)
}
