/*
 * Maps each list index to its drama item and renders a RankingRow for it, with a click handler
 * built from both episode counts and the item.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Row content for the ranking list; rank numbers start at 1.
private class RankingItemContent(
    private val items: List<DramaItem>,
    private val freeEpisodes: Int,
    private val adEpisodes: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val rank = index + 1
        val onOpen =
            remember(freeEpisodes, adEpisodes, item) {
                RankingOpenClick(freeEpisodes, adEpisodes, item)
            }
        RankingRow(rank, item, onOpen)
    }
}
