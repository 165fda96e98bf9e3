package com.telravo.app.features.shop

import androidx.compose.runtime.MutableState
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig

/**
 * Loads the payment-channel config and feeds it into the screen's
 * `channelsConfig` state.
 */
internal suspend fun ShopOrderDetailScreen.loadPaymentChannels(channelsConfig: MutableState<PaymentChannelsConfig>) {
    // The returned config replaces the state value whole, with nothing merged in.
    val cfg = AppConfigApi.getPaymentChannels(false)
    channelsConfig.value = cfg
}
