/*
 * Turns an (index, item) span lambda into a per-index staggered-grid span, reading the item on
 * each call.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class PostsTabIndexedSpan(
    private val span: (index: Int, item: Any) -> StaggeredGridItemSpan,
    private val items: List<Any>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
