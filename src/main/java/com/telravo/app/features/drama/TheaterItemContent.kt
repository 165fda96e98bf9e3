/*
 * Renders the category at an index as a chip, marked selected when it equals the shared state, and
 * stores that category in the state on tap.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class TheaterItemContent(
    private val items: List<String>,
    private val selected: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Reading the state here makes the chip recompose whenever the selection changes.
        val isSelected = selected.value == category
        val onSelect = remember(category) {
            { selected.value = category }
        }
        TheaterCategoryChip(category, isSelected, onSelect)
    }
}
