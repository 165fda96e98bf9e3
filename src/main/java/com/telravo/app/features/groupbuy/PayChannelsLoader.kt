/*
 * Suspending loader that fetches the payment channel config, keeps only the enabled channels and
 * publishes them into Compose state.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.features.profile.mine.PayChannel

import kotlinx.coroutines.CoroutineScope

private fun payChannelsLoader(
    channels: MutableState<List<PayChannel>>,
    channelsLoaded: MutableState<Boolean>,
): suspend (CoroutineScope) -> Unit = {
    val config = AppConfigApi.getPaymentChannels()
    channels.value = enabledPayChannels(config)
    channelsLoaded.value = true
}
