/*
 * Stops the opening audio if the keyboard, history panel, call or comment sheet is active; any one
 * condition is enough, and stop errors are swallowed.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState
import com.telravo.app.core.media.AudioPlayer

private fun stopOpeningPlayer(
    imeVisible: Boolean,
    calling: Boolean,
    historyExpanded: MutableState<Boolean>,
    commentOpen: MutableState<Boolean>,
    openingPlayer: AudioPlayer,
) {
    if (imeVisible || historyExpanded.value || calling || commentOpen.value) {
        runCatching { openingPlayer.stop() }
    }
}
