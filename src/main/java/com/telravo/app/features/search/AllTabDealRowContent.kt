/*
 * Draws one row of a deal grid. The inner list at the given index is laid out side by side with 8
 * dp gaps, and each card's click passes its dealId to onDealClick.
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

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealCard

private class AllTabDealRowContent(
    private val items: List<List<GroupBuyDealCard>>,
    private val onDealClick: (String) -> Unit,
) {
    @Composable operator fun LazyItemScope.invoke(index: Int) {
        val pair = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { deal ->
                val dealClick = remember(onDealClick, deal) { { onDealClick(deal.dealId) } }
                // Equal weights split the row, so with two deals each card takes half the width.
                GroupBuyDealCard(
                    item = deal,
                    onClick = dealClick,
                    modifier = Modifier.weight(1f),
                )
            }
            // Keeps a lone deal at half the row width.
            if (pair.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
