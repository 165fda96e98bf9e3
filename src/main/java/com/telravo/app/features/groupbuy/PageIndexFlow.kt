/*
 * Maps each upstream pair to its Int and drops the Boolean, without filtering, so every upstream
 * emission yields one index, in order.
 */
package com.telravo.app.features.groupbuy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PageIndexFlow(
    private val upstream: Flow<Pair<Int, Boolean>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(object : FlowCollector<Pair<Int, Boolean>> {
            override suspend fun emit(value: Pair<Int, Boolean>) {
                collector.emit(value.first)
            }
        })
    }
}
