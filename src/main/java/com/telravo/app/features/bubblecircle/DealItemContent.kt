package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.api.model.GroupBuyDealCard

class DealItemContent(
    private val items: List<GroupBuyDealCard>,
    private val onSelect: (String, String, String, Long) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val deal = items[index]
        // Remembered per callback and deal so the row gets a stable lambda. Selecting reports the
        // deal first, then dismisses.
        val select = remember(onSelect, deal, onDismiss) {
            {
                onSelect(deal.dealId, deal.title, deal.cover, deal.salePriceCents)
                onDismiss()
            }
        }
        DealPickerRow(deal, select)
    }
}
