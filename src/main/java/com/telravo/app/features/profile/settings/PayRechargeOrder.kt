/*
 * Pays a recharge order by passing the channel's pay method and the order's payload to
 * payWithChannel, then returns its outcome.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.BalanceRechargeResponse
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel

internal suspend fun payRechargeOrder(channel: PaymentChannel, order: BalanceRechargeResponse): PayOutcome = payWithChannel(channel.payMethod, order.payPayload)
