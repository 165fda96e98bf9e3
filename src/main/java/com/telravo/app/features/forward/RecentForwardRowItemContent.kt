/*
 * Draws one avatar for the recent item at a lazy-list index, with a click that hands that item to
 * onSelect.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

public class RecentForwardRowItemContent(
  private val items: List<RecentForwardItem>,
  private val onSelect: (RecentForwardItem) -> Unit,
) {
  @Composable
  public fun invoke(scope: LazyItemScope, index: Int) {
        val recent = items[index]
        // Remembered per onSelect and item, so the same click lambda is reused across
        // recompositions until either one changes.
        val onClick = remember(onSelect, recent) { { onSelect(recent) } }
        RecentForwardAvatar(recent, onClick)
  }
}
