/*
 * Works out the grid span of a cell by passing the scope, the index and that index's member to
 * span. The member list is fixed when the object is built.
 */
package com.telravo.app.features.rtc

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, GroupCallMemberUI) -> GridItemSpan,
    private val items: List<GroupCallMemberUI>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
