/*
 * Draws the list entry at an index as a post grid card in a lazy staggered grid.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.CirclePostItem

private class PostsTabIndexedItem(
    private val items: List<Any>,
    private val onPostClick: (CirclePostItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // Every entry reached here must be a CirclePostItem, or this cast throws.
        val post = items[index] as CirclePostItem
        PostGridCard(
            post = post,
            onClick = remember(onPostClick, post) { PostsTabPostClick(onPostClick, post) },
        )
    }
}
