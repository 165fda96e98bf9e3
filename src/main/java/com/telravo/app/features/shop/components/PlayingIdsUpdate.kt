package com.telravo.app.features.shop.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class PlayingIdsUpdate(
    private val playingIds: MutableState<Set<Long>>
) : suspend (Set<Long>) -> Unit {
    override suspend operator fun invoke(next: Set<Long>) {
        // Let the visible set settle briefly before publishing it.
        delay(120L)
        // Readers of this state, such as each goods card, recompose after this write.
        playingIds.value = next
    }
}
