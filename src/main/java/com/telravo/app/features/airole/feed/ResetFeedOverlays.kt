/*
 * While a call is active, collapses the history panel and closes comments; otherwise both stay
 * unchanged.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState

private fun resetFeedOverlays(
    calling: Boolean,
    historyExpanded: MutableState<Boolean>,
    commentOpen: MutableState<Boolean>,
) {
    if (calling) {
        historyExpanded.value = false
        commentOpen.value = false
    }
}
