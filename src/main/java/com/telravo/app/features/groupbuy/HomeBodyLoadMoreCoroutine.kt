/*
 * Watches the staggered grid's layout and passes each new pair of last-visible index and total
 * item count to HomeBodyLoadMoreCollector, which decides whether to load the next page.
 * snapshotFlow re-reads the layout whenever it changes. distinctUntilChanged drops repeated pairs,
 * so each position is judged only once.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

internal class HomeBodyLoadMoreCoroutine(
    val gridState: LazyStaggeredGridState,
    val hasMoreNow: State<Boolean>,
    val loadingMoreNow: State<Boolean>,
    val loadMoreNow: State<KFunction<Unit>>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val flow = snapshotFlow {
            val info = gridState.layoutInfo
            // The value -1 means no item is visible. If the total is also zero, the collector
            // ignores the pair.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            last to info.totalItemsCount
        }.distinctUntilChanged()
        flow.collect(HomeBodyLoadMoreCollector(hasMoreNow, loadingMoreNow, loadMoreNow))
    }
}
