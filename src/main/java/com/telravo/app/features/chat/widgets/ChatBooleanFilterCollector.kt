/*
 * Passes only `true` values on to the wrapped collector and drops every `false` emission.
 */
package com.telravo.app.features.chat.widgets

import kotlinx.coroutines.flow.FlowCollector

class ChatBooleanFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
