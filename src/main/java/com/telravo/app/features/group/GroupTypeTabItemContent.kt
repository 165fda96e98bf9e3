/*
 * Draws the grid cell at each index as a GroupTypeCard. The card is marked selected when its id
 * equals selectedType, and a tap passes that id to onSelect.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class GroupTypeTabItemContent(
  private val items: List<GroupTypeItem>,
  private val selectedType: String,
  private val onSelect: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val type = items[index]
    GroupTypeCard(
      type,
      type.id == selectedType,
      { onSelect(type.id) },
    )
  }
}
