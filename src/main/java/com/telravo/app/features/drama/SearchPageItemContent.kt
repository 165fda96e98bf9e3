/*
 * Renders one search result as a DramaGridCard for a grid index. Its click forwards both episode
 * counts, the item and a start episode to onOpen.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Grid cell of the search results; opening starts at episode 1.
private class SearchPageItemContent(
    private val items: List<DramaItem>,
    private val onOpen: (Int, Int, DramaItem, Int) -> Unit,
    private val freeEpisodes: Int,
    private val adEpisodes: Int,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // A change to any key, including a new onOpen, rebuilds the lambda.
        val onClick = remember(onOpen, freeEpisodes, adEpisodes, item) {
            { onOpen(freeEpisodes, adEpisodes, item, 1) }
        }
        DramaGridCard(item, onClick)
    }
}
