/*
 * Adapts an item-based span function to the index-based form a lazy grid calls, passing the span
 * scope through together with items[index].
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class DramaGridSpan(
    private val span: (LazyGridItemSpanScope, DramaItem) -> GridItemSpan,
    private val items: List<DramaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
