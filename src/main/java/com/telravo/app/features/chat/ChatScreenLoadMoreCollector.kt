/*
 * Turns each at-top flag into a history load, skipping it when the flag is false, no more history
 * exists, a load is already running, or the last trigger was too recent.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.core.util.currentTimeMillis

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenLoadMoreCollector(
    private val model: ChatScreenModel,
    private val hasMoreHistoryState: State<Boolean>,
    private val isLoadingState: State<Boolean>,
    private val lastLoadTriggerTime: MutableState<Long>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value || !hasMoreHistoryState.value || isLoadingState.value) return
        val now = currentTimeMillis()
        // Throttle history loads triggered by reaching the top of the list
        if (now - lastLoadTriggerTime.value <= 500L) return
        // The time is stored before the load starts, so the 500 ms window counts from when a load
        // was triggered.
        lastLoadTriggerTime.value = now
        model.loadHistory()
    }
}
