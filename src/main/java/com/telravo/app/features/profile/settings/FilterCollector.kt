/*
 * Forwards only true values to the wrapped collector, and drops false values without emitting
 * anything.
 */
package com.telravo.app.features.profile.settings

/** 只把 true 值转发给下游收集器 */
internal class FilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
