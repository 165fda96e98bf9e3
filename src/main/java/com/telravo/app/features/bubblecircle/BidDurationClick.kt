/*
 * A click handler that, when invoked, writes its fixed hour count into the shared
 * selected-duration state.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

internal class BidDurationClick(
    private val hours: Int,
    private val selectedDuration: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    selectedDuration.value = hours
  }
}
