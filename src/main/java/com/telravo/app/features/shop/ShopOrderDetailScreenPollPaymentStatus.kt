package com.telravo.app.features.shop

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * When [shouldPoll] is set, re-syncs the payment every 3s until the model
 * reports the order as paid. Rounds where [payingNow] is set are skipped.
 */
private suspend fun ShopOrderDetailScreen.pollPaymentStatus(
    shouldPoll: Boolean,
    model: ShopOrderDetailScreenModel,
    payingNow: State<Boolean>,
) {
    if (!shouldPoll) return
    // Runs until a sync reports paid or the coroutine is cancelled; each round waits 3s first.
    while (true) {
        delay(3_000L)
        if (!payingNow.value) {
            val nowPaid = model.syncPayAndReload()
            if (nowPaid) return
        }
    }
}
