package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.FlowCollector

internal class HomeBodyLoadMoreCollector(
    val hasMoreNow: State<Boolean>,
    val loadingMoreNow: State<Boolean>,
    val loadMoreNow: State<KFunction<Unit>>
) : FlowCollector<Pair<Int, Int>> {
    /**
     * value is (last visible index, item count). With 20 items, indices 17 to 19 trigger a load.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val lastVisible = value.first
        val total = value.second
        // An empty grid never loads.
        if (total <= 0) return
        // Load the next page once the last visible item is within three of the end.
        if (lastVisible >= total - 3 && hasMoreNow.value && !loadingMoreNow.value) {
            (loadMoreNow.value as () -> Unit)()
        }
    }
}
