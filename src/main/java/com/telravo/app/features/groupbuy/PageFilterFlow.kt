/*
 * Flow that passes on only the pairs whose Boolean is false and drops the rest, keeping the passed
 * pairs unchanged and in order.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PageFilterFlow(
    private val upstream: Flow<Pair<Int, Boolean>>,
) : Flow<Pair<Int, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Boolean>>) {
        upstream.collect(object : FlowCollector<Pair<Int, Boolean>> {
            override suspend fun emit(value: Pair<Int, Boolean>) {
                if (!value.second) collector.emit(value)
            }
        })
    }
}
