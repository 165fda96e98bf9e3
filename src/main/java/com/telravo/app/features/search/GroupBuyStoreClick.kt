/*
 * Binds one store to a shared callback, so invoking it sends only that store's id onward.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.GroupBuyStore

/** Click handler that passes the store id on. */
private class GroupBuyStoreClick(
    private val onStoreClick: (String) -> Unit,
    private val store: GroupBuyStore
) : () -> Unit {
    override fun invoke() { onStoreClick(store.id) }
}
