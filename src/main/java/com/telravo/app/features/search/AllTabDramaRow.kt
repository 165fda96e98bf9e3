/*
 * Renders one lazy-list row of drama search cards, where the index picks a row from lists already
 * split into rows. Each card gets weight 1 with 9dp gaps, and spacers pad the row so every card
 * keeps a third of the width.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.features.drama.DramaItem

internal class AllTabDramaRow(private val items: List<List<DramaItem>>, private val onDramaClick: (DramaItem) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val list = items[i]
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            for (item in list) {
                // Keyed on both callback and item, so each card's lambda captures its own item.
                val onClick = remember(onDramaClick, item) { { onDramaClick(item) } }
                DramaSearchCard(item, onClick, Modifier.weight(1f))
            }
            // Fill the remaining slots of a three-column row.
            val emptySlots = 3 - list.size
            // Two cards leave one spacer, so all three slots take a third each; more than three
            // cards makes this range empty.
            for (slot in 0 until emptySlots) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
