/*
 * Adapts a per-item grid span function to the index-based form, passing the scope through
 * unchanged.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * 给 items 的 span 用：按下标取出 item 后交给 [span]。
 */
private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, since List.get throws otherwise.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
