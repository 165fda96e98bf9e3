/*
 * Loads the payment channel configuration, giving null instead of throwing on failure.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig
import java.util.concurrent.CancellationException

internal suspend fun loadPaymentChannels(): PaymentChannelsConfig? = try {
    AppConfigApi.getPaymentChannels()
} catch (exception: CancellationException) {
    throw exception
} catch (_: Exception) {
    null
}
