/*
 * Turns an item-based span function into one that takes an index. It passes the grid span scope
 * and items[index] through, and an index out of range throws.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GroupTypeTabSpanItems(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
