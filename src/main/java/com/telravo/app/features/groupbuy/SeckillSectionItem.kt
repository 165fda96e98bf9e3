/*
 * Renders one seckill card by index for a lazy list. It remembers a SeckillItemClick per callback
 * and item, so the card keeps the same click object across recompositions unless either changes.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.GroupBuySeckillItem

private class SeckillSectionItem(
    private val items: List<GroupBuySeckillItem>,
    private val onDealClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; the list's item count is expected to match this list.
        val item = items[index]
        val itemClick = remember(onDealClick, item) { SeckillItemClick(onDealClick, item) }
        SeckillItemCard(item, itemClick)
    }
}
