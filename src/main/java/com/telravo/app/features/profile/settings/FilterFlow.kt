/*
 * A Flow wrapper that re-emits only the upstream's true values, by collecting upstream through a
 * FilterCollector around the caller's collector.
 */
package com.telravo.app.features.profile.settings

/**
 * 过滤上游，只保留 true 值的 Flow。
 */
internal class FilterFlow(private val upstream: kotlinx.coroutines.flow.Flow<Boolean>) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(FilterCollector(collector))
    }
}
