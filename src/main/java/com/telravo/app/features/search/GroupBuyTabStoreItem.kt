/*
 * Draws the list entry at an index as a store result row in a lazy list.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.GroupBuyStore

private class GroupBuyTabStoreItem(
    private val items: List<Any>,
    private val onStoreClick: (GroupBuyStore) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached here must be a GroupBuyStore, or this cast throws.
        val store = items[index] as GroupBuyStore
        StoreResultRow(
            store = store,
            onClick = remember(onStoreClick, store) { { onStoreClick(store) } },
        )
    }
}
