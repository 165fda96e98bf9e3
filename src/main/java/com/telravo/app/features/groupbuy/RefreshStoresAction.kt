/*
 * Exposes the screen model's store refresh as a no-argument callback.
 */
package com.telravo.app.features.groupbuy

internal class RefreshStoresAction(
    private val model: GroupBuyListScreenModel,
) : () -> Unit {
    override fun invoke() = model.refreshStores()
}
