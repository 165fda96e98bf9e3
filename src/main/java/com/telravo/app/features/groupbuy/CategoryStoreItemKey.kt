/*
 * Turns a per-store key function into an index-based key lookup over items.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyStore

class CategoryStoreItemKey(
    private val key: (GroupBuyStore) -> Any,
    private val items: List<GroupBuyStore>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
