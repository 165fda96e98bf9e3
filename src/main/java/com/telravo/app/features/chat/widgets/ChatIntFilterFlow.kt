/*
 * Re-emits only the strictly positive values from the source flow, so zero and negative values
 * never reach the collector.
 */
package com.telravo.app.features.chat.widgets

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatIntFilterFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect {
            if (it > 0) collector.emit(it)
        }
    }
}
