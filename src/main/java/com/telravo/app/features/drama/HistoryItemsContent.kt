/*
 * Renders one history row for each list index and opens the drama on tap, choosing the start
 * episode from the selected tab.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class HistoryItemsContent(
    private val items: List<DramaItem>,
    private val onOpen: (Int, Int, DramaItem, Int) -> Unit,
    private val freeEpisodes: Int,
    private val adEpisodes: Int,
    private val tabState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The reminder shows only while tab 0 is selected.
        val showReminder = tabState.value == 0
        HistoryRow(
            item = item,
            showReminder = showReminder,
        ) {
            // The tab is read when the row is clicked: on tab 0, index 5 resumes at 5 and index 0
            // becomes 1; other tabs start at 1.
            val startEpisode = if (tabState.value == 0) item.index.coerceAtLeast(1) else 1
            onOpen(freeEpisodes, adEpisodes, item, startEpisode)
        }
    }
}
