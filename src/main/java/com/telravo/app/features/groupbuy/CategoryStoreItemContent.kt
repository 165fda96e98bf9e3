/*
 * Renders one store row of a lazy list by index: it looks up the store in items and passes it to
 * GroupBuyStoreRowCard, turning store and deal clicks into calls that pass only the store id or
 * the deal's dealId.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.features.groupbuy.components.GroupBuyStoreRowCard

class CategoryStoreItemContent(
    private val items: List<GroupBuyStore>,
    private val onStoreClick: (String) -> Unit,
    private val onDealClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the list's item count must match items.size.
        val store = items[index]
        GroupBuyStoreRowCard(
            store = store,
            onClick = { onStoreClick(store.id) },
            modifier = Modifier.padding(horizontal = ITEM_SIDE_PADDING),
            onDealClick = { deal -> onDealClick(deal.dealId) },
        )
    }
}
