/*
 * Clears stored history; on success empties the shown list, otherwise increments refreshKey to
 * signal a reload.
 */
package com.telravo.app.features.drama

import androidx.compose.runtime.MutableState

private suspend fun clearHistoryAndRefresh(
    history: MutableState<List<DramaItem>>,
    refreshKey: MutableState<Int>
) {
    if (ShortDramaData.clearHistory()) {
        history.value = emptyList()
    } else {
        refreshKey.value = refreshKey.value + 1
    }
}
