/*
 * Adapts an item span function to index form: each call looks up items[index] and runs span with
 * the grid's span scope as receiver.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class SearchPageItemSpan(
    private val span: LazyGridItemSpanScope.(DramaItem) -> GridItemSpan,
    private val items: List<DramaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
