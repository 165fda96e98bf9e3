/*
 * Loads the payment channels config and turns any failure except cancellation into null.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig
import java.util.concurrent.CancellationException

internal suspend fun fetchChannelsConfig(): PaymentChannelsConfig? = try {
    AppConfigApi.getPaymentChannels(false)
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates.
    throw e
} catch (_: Exception) {
    null
}
