/*
 * Maps a grid index to the staggered-grid span that the span function chooses for items[index].
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class ItemSpanFunction(
    private val span: (Any) -> StaggeredGridItemSpan,
    private val items: List<Any>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
