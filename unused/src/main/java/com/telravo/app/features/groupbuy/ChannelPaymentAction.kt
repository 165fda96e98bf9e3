/*
 * Suspending block that pays through the chosen channel's payMethod, then hands the result to
 * handlePayResult with the same navigation context.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.features.profile.mine.PayChannel

import kotlinx.coroutines.CoroutineScope

private fun channelPaymentAction(
    model: GroupBuyOrderDetailScreenModel,
    channel: PayChannel,
    navigator: Navigator,
    screen: GroupBuyOrderDetailScreen,
    order: State<GroupBuyOrder?>,
): suspend (CoroutineScope) -> Unit = {
    handlePayResult(navigator, screen, order, model.pay(channel.payMethod, password = null))
}
