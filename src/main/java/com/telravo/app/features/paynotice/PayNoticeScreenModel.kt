/*
 * Shows the payment notice records held by PayNoticeManager and keeps them current while the
 * screen model is alive. Creating the model marks notices read and starts one immediate fetch. It
 * also starts a loop that fetches again every ten seconds until screenModelScope is cancelled.
 * refresh() serves a user-triggered pull and publishes its progress through refreshing.
 */
package com.telravo.app.features.paynotice

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.model.PaymentNotice
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PayNoticeScreenModel : ScreenModel {

    val records: StateFlow<List<PaymentNotice>> = PayNoticeManager.records

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private var pollJob: Job? = null

    init {
        PayNoticeManager.markRead()
        screenModelScope.launch { PayNoticeManager.refresh() }
        // Periodically re-fetch while the screen model is alive
        pollJob = screenModelScope.launch {
            while (true) {
                delay(POLL_MS)
                PayNoticeManager.refresh()
            }
        }
    }

    fun refresh() {
        // If a pull is already in flight, this returns without starting another.
        if (_refreshing.value) return
        _refreshing.value = true
        screenModelScope.launch {
            try {
                PayNoticeManager.refresh()
            } finally {
                _refreshing.value = false
            }
        }
    }

    companion object {
        private const val POLL_MS = 10_000L
    }
}
