/*
 * Adapts an item-based span function to index-based form: each call fetches items[index] and
 * forwards it with the scope.
 */
package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiCategoryGridSpanFn(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<EmojiItemUI>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span(scope, items[index])
}
