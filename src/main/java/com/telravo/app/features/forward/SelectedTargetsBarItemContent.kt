/*
 * Draws one chip for the selected target at a lazy-list index, with a click that hands that target
 * to onRemove.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

public class SelectedTargetsBarItemContent(
  private val items: List<ForwardTarget>,
  private val onRemove: (ForwardTarget) -> Unit,
) {
  @Composable
  public fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index]
        // Remembered per onRemove and target, so the same click lambda is reused across
        // recompositions until either one changes.
        val onClick = remember(onRemove, target) { { onRemove(target) } }
        SelectedTargetChip(target, onClick)
  }
}
