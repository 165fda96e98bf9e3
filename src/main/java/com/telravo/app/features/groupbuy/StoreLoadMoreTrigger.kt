package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.FlowCollector

internal class StoreLoadMoreTrigger(
    private val storeHasMoreNow: State<Boolean>,
    private val storeLoadingMoreNow: State<Boolean>,
    private val loadMoreStoresNow: State<KFunction<Unit>>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, totalItems) = value
        // An empty list never requests more stores.
        if (totalItems <= 0) return
        // Load the next page of stores once one of the last three items is visible.
        val threshold = totalItems - 3
        // For example, with 10 items the threshold is 7, so indices 7 to 9 trigger. Nothing loads
        // while a store load runs or none remain.
        if (lastVisible >= threshold && storeHasMoreNow.value && !storeLoadingMoreNow.value) {
            (loadMoreStoresNow.value as () -> Unit).invoke()
        }
    }
}
