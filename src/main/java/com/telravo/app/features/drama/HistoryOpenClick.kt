package com.telravo.app.features.drama

import androidx.compose.runtime.MutableState

private class HistoryOpenClick(
    private val item: DramaItem,
    private val onOpen: (Int, Int, DramaItem, Int) -> Unit,
    private val freeEpisodes: Int,
    private val adEpisodes: Int,
    private val tabState: MutableState<Int>,
) : () -> Unit {
    /**
     * tabState is read at click time, not when the handler is built; a stored index of 0 or less
     * opens episode 1.
     */
    override fun invoke() {
        // On the first tab resume from the stored episode, otherwise start at episode 1
        val startEpisode = if (tabState.value == 0) item.index.coerceAtLeast(1) else 1
        onOpen(freeEpisodes, adEpisodes, item, startEpisode)
    }
}
