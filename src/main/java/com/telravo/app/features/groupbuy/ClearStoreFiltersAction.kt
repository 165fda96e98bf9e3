/*
 * Exposes the screen model's store-filter clearing as a no-argument callback.
 */
package com.telravo.app.features.groupbuy

internal class ClearStoreFiltersAction(
    private val model: GroupBuyListScreenModel,
) : () -> Unit {
    override fun invoke() = model.clearStoreFilters()
}
