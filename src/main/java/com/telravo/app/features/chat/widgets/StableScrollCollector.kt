/*
 * Keeps its state in three caller-owned Ref cells, so the recorded values persist across emissions
 * and can be read by the caller.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * 三元组流收集器：（列表高度, 最后可见项, 总项数）。
 *
 * 高度变小时不更新记录的可见位置与总数；若变小前已在底部，则滚动到最后一项保持贴底。
 */
internal class StableScrollCollector<T>(
    private val stableHeight: Ref.IntRef,
    private val stableTotal: Ref.IntRef,
    private val stableLastVisible: Ref.IntRef,
    private val listState: LazyListState
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (height, lastVis, total) = value
        // A recorded height of 0, as on the first emission, never counts as shrinking.
        val heightShrinking = stableHeight.element > 0 && height < stableHeight.element
        // Judged from the previously recorded values: last visible 9 with total 10 gives 9 >= 9,
        // so the list was at the bottom.
        val wasNearBottom = stableTotal.element > 0 && stableLastVisible.element >= stableTotal.element - 1
        stableHeight.element = height
        if (!heightShrinking) {
            stableLastVisible.element = lastVis
            stableTotal.element = total
        }
        if (heightShrinking && wasNearBottom && total > 0) {
            // Uses the live item count, because the recorded total is not updated while the height
            // shrinks.
            val lastIndex = listState.layoutInfo.totalItemsCount - 1
            if (lastIndex >= 0) listState.requestScrollToItem(lastIndex)
        }
    }
}
