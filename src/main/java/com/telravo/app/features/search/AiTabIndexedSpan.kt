/*
 * Gives each staggered-grid index its span by passing the index and items[index] to the span
 * function.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.telravo.app.api.model.AiRoleCard

private class AiTabIndexedSpan(
    private val span: (Int, AiRoleCard?) -> StaggeredGridItemSpan,
    private val items: List<AiRoleCard?>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
