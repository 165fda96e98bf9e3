/*
 * Hands the chosen pay method and the order's payload to payWithChannel and returns its
 * PayOutcome, suspending meanwhile.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.model.VipOrderResp
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel

internal suspend fun startPayOutcome(payMethod: String, order: VipOrderResp): PayOutcome =
    payWithChannel(
        payMethod = payMethod,
        payPayload = order.payPayload,
    )
