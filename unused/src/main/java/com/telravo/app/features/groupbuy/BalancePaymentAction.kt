/*
 * Suspending block that pays the order from balance with the given password, then passes the
 * result to handlePayResult along with the navigation context.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.GroupBuyOrder

import kotlinx.coroutines.CoroutineScope

private fun balancePaymentAction(
    model: GroupBuyOrderDetailScreenModel,
    password: String,
    navigator: Navigator,
    screen: GroupBuyOrderDetailScreen,
    order: State<GroupBuyOrder?>,
): suspend (CoroutineScope) -> Unit = {
    handlePayResult(navigator, screen, order, model.pay("balance", password))
}
